package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

/**
 * Step one of the v2 signup: the details and the mobile the code is sent to.
 */
public class VillageSignup_v2_Request {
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
     * The security screen later sends the mobile stored as userMobile together with the code.
     */
    @SerializedName("mobile")
    public String mobile;
}
