package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

/**
 * Sent with "signup/init" (the details) and "signup/sendauth" (the details and the mobile).
 */
public class VillageSignupInitRequest {
    /**
     * The field names are the JSON keys.
     */
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;
    @SerializedName("email")
    public String email;
    @SerializedName("zipcode")
    public String zipcode;
    @SerializedName("photo")
    public String photo;
    /**
     * Left unset for "signup/init" and filled for "signup/sendauth".
     */
    @SerializedName("mobile")
    public String mobile;
}
