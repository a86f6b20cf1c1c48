/*
 * Holds the uids value as one string rather than a list.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class FindFacebookFriendRequest {
    @SerializedName("uids")
    public String uids;
}
