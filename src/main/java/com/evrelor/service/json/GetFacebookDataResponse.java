/*
 * Reply shared by facebookAuthRequest and getFacebookDataRequest, carrying userID, accessToken,
 * userMobile and userZip alongside success.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class GetFacebookDataResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("userID")
    public String userID;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("userMobile")
    public String userMobile;
    @SerializedName("userZip")
    public String userZip;

}
