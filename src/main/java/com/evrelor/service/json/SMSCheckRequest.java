/*
 * Body for inviteSMSCheck; rawPhones is a single string, so several numbers must be packed into
 * it.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class SMSCheckRequest {
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("userID")
    public String userID;
    @SerializedName("rawPhones")
    public String rawPhones;
}
