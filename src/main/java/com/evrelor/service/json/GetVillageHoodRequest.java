/*
 * Body shared by getVillagerDataRequest and getvillagehoodRequest: accessToken and userID.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class GetVillageHoodRequest {
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("userID")
    public String userID;
}
