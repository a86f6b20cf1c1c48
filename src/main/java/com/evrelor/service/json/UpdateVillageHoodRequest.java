/*
 * Body for updatevillagehoodRequest; action is a body field chosen by the caller, separate from
 * the endpoint's own action name, with vid alongside.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class UpdateVillageHoodRequest {
    @SerializedName("action")
    public String action;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("vid")
    public String vid;
    @SerializedName("userID")
    public String userID;

}
