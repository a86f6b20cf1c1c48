/*
 * Reply to getInviteContact; data holds one Data entry per contact, null when the key is absent.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetContactFriendResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("data")
    public List<Data> data;

}
