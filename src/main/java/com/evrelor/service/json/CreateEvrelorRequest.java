/*
 * Body for createlassyRequest: the caller's userID and accessToken, plus name and photoUrl
 * strings.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class CreateEvrelorRequest {
    @SerializedName("userID")
    public String userID;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("name")
    public String name;
    @SerializedName("photoUrl")
    public String photoUrl;

}
