/*
 * Reply to inviteSMSCheck; cleanPhones is a string list, null when the key is absent.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SMSCheckResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("cleanPhones")
    public ArrayList<String> cleanPhones;
}
