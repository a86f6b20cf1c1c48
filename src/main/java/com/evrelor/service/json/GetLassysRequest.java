/*
 * Body for getlassysRequest: only accessToken and userID.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class GetLassysRequest {
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("userID")
    public String userID;

}
