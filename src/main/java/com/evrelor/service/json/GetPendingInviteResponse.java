/*
 * Reply to pendingInviteRequest, holding only the success flag.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class GetPendingInviteResponse {
    @SerializedName("success")
    public boolean success;
}
