/*
 * Copies an Android Location and serializes it into the flat JSON object attached to beacon log
 * uploads. The output holds coordinates, speed, accuracy and bearing, plus the serialization time
 * and the age of the fix.
 */
package com.elnotec.sdk.location;

import android.location.Location;

import com.elnotec.system.utils.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location that can be serialized to a JSON object.
 */
public class RoxLocation extends Location {
    public RoxLocation(Location location) {
        super(location);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.putOpt("lat", getLatitude());
        json.putOpt("lon", getLongitude());
        json.putOpt("alt", getAltitude());
        json.putOpt("speed", getSpeed());
        json.putOpt("h_accuracy", getAccuracy());
        // This is the time of serialization, not of the fix.
        json.putOpt("ts", TimeUtils.currentTimeSeconds());
        // Fix time minus now, in seconds, so past fixes give negative values: a fix taken 5000 ms
        // earlier gives -5.0.
        json.putOpt("age", (getTime() - System.currentTimeMillis()) / 1000.0f);
        json.putOpt("bearing", getBearing());
        return json;
    }
}
