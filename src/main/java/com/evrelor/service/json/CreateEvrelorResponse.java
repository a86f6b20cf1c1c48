/*
 * Reply to createlassyRequest: a success flag and the lassyid string.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class CreateEvrelorResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("lassyid")
    public String lassyid;

}
