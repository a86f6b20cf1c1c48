package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

/**
 * zipcount is read as a string.
 */
public class ZipcountResponse {
    @SerializedName("success")
    public boolean success;
    /**
     * A string, so it must be parsed before any arithmetic. A non-numeric value makes
     * Integer.parseInt throw.
     */
    @SerializedName("zipcount")
    public String zipcount;
}
