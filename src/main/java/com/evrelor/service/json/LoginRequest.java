/*
 * Body for loginVillager: mobile and pwd, both sent as strings.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName("mobile")
    public String mobile;
    @SerializedName("pwd")
    public String pwd;
}
