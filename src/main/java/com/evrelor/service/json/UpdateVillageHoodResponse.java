/*
 * Reply whose success is a String, so callers compare text.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class UpdateVillageHoodResponse {
    @SerializedName("success")
    public String success;

}
