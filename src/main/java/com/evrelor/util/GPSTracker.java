package com.evrelor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's position as Android last knew it: the newest last-known fix of the enabled
 * providers, read once when made. Latitude and longitude are 0 when there is none.
 */
public class GPSTracker {

    private Location location;

    public GPSTracker(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked. With none, or no fix, location stays null.
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            // The fix with the latest time wins, whichever provider gave it.
            if (l != null && (location == null || l.getTime() > location.getTime())) {
                location = l;
            }
        }
    }

    public double getLatitude() {
        // 0 is also a real coordinate, so "no fix" can't be told apart from 0,0.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }
}
