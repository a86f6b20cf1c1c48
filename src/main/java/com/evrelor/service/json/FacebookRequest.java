/*
 * Body for facebookAuthRequest; the field facebookAccessToken goes out as access_token.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class FacebookRequest {
    @SerializedName("access_token")
    public String facebookAccessToken;
}
