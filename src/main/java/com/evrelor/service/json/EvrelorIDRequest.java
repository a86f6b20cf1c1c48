/*
 * Same keys as EscalateChildProfile, but lat and lng are strings here.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class EvrelorIDRequest {
    @SerializedName("lat")
    public String lat;
    @SerializedName("lng")
    public String lng;
    @SerializedName("lid")
    public String lid;

}
