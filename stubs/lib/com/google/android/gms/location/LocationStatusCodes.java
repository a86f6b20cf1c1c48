/*
 * Stand-in for Google Play Services location (not to be had here): geofence request results.
 */
package com.google.android.gms.location;

public final class LocationStatusCodes {
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private LocationStatusCodes() {
    }
}
