package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

/**
 * Same fields as CreateEvrelorRequest, plus evrelorID to pick the record.
 */
public class UpdateEvrelorRequest {
    @SerializedName("userID")
    public String userID;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("name")
    public String name;
    @SerializedName("photoUrl")
    public String photoUrl;
    @SerializedName("evrelorID")
    public String evrelorID;

}
