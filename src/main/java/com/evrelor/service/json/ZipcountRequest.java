package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

/**
 * Asks how many villagers share the user's zipcode.
 */
public class ZipcountRequest {
    @SerializedName("userID")
    public String userID;
    /**
     * The serialized names must match the server's keys exactly, including case.
     */
    @SerializedName("accessToken")
    public String accessToken;
}
