/*
 * Body for powerdownlassyConfirmRequest, adding powerdowncode and userpassword to the evrelorID
 * and accessToken that powerdownlassyRequest sends.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class PowerDownEvrelorConfirmRequest {
    @SerializedName("powerdowncode")
    public String powerdowncode;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("userpassword")
    public String userpassword;
    @SerializedName("evrelorID")
    public String evrelorID;


}
