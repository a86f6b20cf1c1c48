package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

/**
 * Completes the v2 signup: the details, the mobile, the code received for it and the password.
 */
public class VillageSignupConfirm_v2_Request {
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("lastName")
    public String lastName;
    @SerializedName("email")
    public String email;
    @SerializedName("zipcode")
    public String zipcode;
    /**
     * The security screen never sets photo, so it stays null there.
     */
    @SerializedName("photo")
    public String photo;
    @SerializedName("mobile")
    public String mobile;
    /**
     * The same code that signupCodeConfirm2 has just confirmed.
     */
    @SerializedName("code")
    public String code;
    @SerializedName("password")
    public String password;
}
