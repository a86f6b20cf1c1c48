/*
 * Body for signupCodeConfirm2: the mobile number and the code, both strings.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class VillageSignupCodeConfirm_v2_Request {
    @SerializedName("mobile")
    public String mobile;
    @SerializedName("code")
    public String code;

}
