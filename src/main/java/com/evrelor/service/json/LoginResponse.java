/*
 * Reply to loginVillager and signupConfirmVillager2, with success, userID, userZip and
 * accessToken.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("userID")
    public String userID;
    @SerializedName("userZip")
    public String userZip;
    @SerializedName("accessToken")
    public String accessToken;
}
