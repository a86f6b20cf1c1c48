/*
 * Body for pendingInviteRequest; same three fields as GetUserContactInviteRequest, with the number
 * in mobile_number.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class GetPendingInviteRequest {
    @SerializedName("userID")
    public String userID;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("mobile_number")
    public String mobile_number;

}
