/*
 * Body for activate: a secret and the deviceID, both strings.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class ActivateRequest {
    @SerializedName("secret")
    public String secret;
    @SerializedName("deviceID")
    public String deviceID;
}
