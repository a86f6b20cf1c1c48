/*
 * Body for powerdownlassyRequest: just evrelorID and accessToken.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class PowerDownEvrelorRequest {
    @SerializedName("evrelorID")
    public String evrelorID;
    @SerializedName("accessToken")
    public String accessToken;


}
