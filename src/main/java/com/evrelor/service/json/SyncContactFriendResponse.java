/*
 * Reply to syncDatabaseContact, holding only the success flag.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class SyncContactFriendResponse {
    @SerializedName("success")
    public boolean success;
}
