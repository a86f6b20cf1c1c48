/*
 * Body for getFacebookDataRequest: fbid, fbtoken and photo plus the caller's userID and
 * accessToken; success is a primitive boolean, so it goes out as false unless set.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class GetFacebookDataRequest {
    @SerializedName("success")
    public boolean success;
    @SerializedName("photo")
    public String photo;
    @SerializedName("fbid")
    public String fbid;
    @SerializedName("fbtoken")
    public String fbtoken;
    @SerializedName("userID")
    public String userID;
    @SerializedName("accessToken")
    public String accessToken;

}
