/*
 * Body for syncDatabaseContact; contacts is one string, so the whole contact set travels packed
 * into it.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class SyncContactFriendRequest {
    @SerializedName("userID")
    public String userID;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("contacts")
    public String contacts;
}
