package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

/**
 * Parse target for every failed call in EvrelorRestServices.
 */
public class ErrorResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("error")
    public String error;
}
