/*
 * Body for notifyLocation and notifyLocationVillager; lat, lng and batteryLife are primitives, so
 * they always carry a value, zero when the caller leaves them unset.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

public class NotifyRequest {
    @SerializedName("userID")
    public String userID;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("lat")
    public double lat;
    @SerializedName("lng")
    public double lng;
    @SerializedName("batteryLife")
    public int batteryLife;
    @SerializedName("evrelorID")
    public String evrelorID;
}
