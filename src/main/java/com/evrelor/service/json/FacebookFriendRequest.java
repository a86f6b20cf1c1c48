/*
 * Holds the fbids value as a single string, not a list.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class FacebookFriendRequest {
    @SerializedName("fbids")
    public String fbids;
}
