/*
 * One contact entry in GetContactFriendResponse.data; every field, including isOnPersonalNetwork
 * and hasError, is a String, so callers compare text rather than test booleans.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class Data {
    @SerializedName("name")
    public String name;
    @SerializedName("phone")
    public String phone;
    @SerializedName("email")
    public String email;
    @SerializedName("isRecommendedContactName")
    public String isRecommendedContactName;
    @SerializedName("isOnPersonalNetwork")
    public String isOnPersonalNetwork;
    @SerializedName("invitedOn")
    public String invitedOn;
    @SerializedName("hasError")
    public String hasError;
    @SerializedName("contactUserId")
    public String contactUserId;
}
