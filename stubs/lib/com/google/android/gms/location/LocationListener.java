/*
 * Stand-in for Google Play Services location (not to be had here).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
