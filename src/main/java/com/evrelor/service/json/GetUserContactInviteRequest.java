/*
 * Body for userContactInvite: the caller's userID and accessToken plus a mobile_number string.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class GetUserContactInviteRequest {
    @SerializedName("userID")
    public String userID;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("mobile_number")
    public String mobile_number;

}
