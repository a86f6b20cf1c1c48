/*
 * Carries only the caller's userID and accessToken.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class EvrelorCardsRequest {
    @SerializedName("userID")
    public String userID;
    @SerializedName("accessToken")
    public String accessToken;
}
