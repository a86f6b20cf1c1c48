/*
 * Holds lat, lng and lid; the coordinates are boxed Double, so absent ones stay null, not 0.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class EscalateChildProfile {
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lng")
    public Double lng;
    @SerializedName("lid")
    public String lid;

}
