/*
 * Nested under last_location in DataStuff; coordinates is a raw ArrayList, so its elements are
 * untyped and callers must cast each one, and the key elapsed_time fills elapsed_time_msg.
 */
package com.evrelor.service.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LastLocation {
    @SerializedName("coordinates")
    public ArrayList coordinates;
    @SerializedName("zonename")
    public String zonename;
    @SerializedName("battery")
    public String battery;
    @SerializedName("battery_msg")
    public String battery_msg;
    @SerializedName("elapsed_time")
    public String elapsed_time_msg;

}
