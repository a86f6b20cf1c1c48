/*
 * Success-only reply reused by signup, location, update and power-down calls.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class NotifyResponse {
    @SerializedName("success")
    public boolean success;
}
