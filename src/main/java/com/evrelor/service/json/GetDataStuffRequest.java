/*
 * Body for getDatastuff; besides credentials it carries its own action and payload strings,
 * separate from the endpoint's action name.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class GetDataStuffRequest {
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("userID")
    public String userID;
    @SerializedName("action")
    public String action;
    @SerializedName("payload")
    public String payload;


}
