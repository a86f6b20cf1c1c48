/*
 * Reply to getlassysRequest; lassys stays null, not empty, if the key is missing.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetLassysResponse {
    @SerializedName("success")
    public boolean success;
    @SerializedName("lassys")
    public List<EvrelorRequest> lassys;


}
