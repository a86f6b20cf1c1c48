/*
 * Reply to activate; success is a primitive, so it reads false when the key is missing.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class ActivateResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("evrelorID")
    public String evrelorID;

}
