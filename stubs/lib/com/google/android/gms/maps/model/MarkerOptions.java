/*
 * Stand-in for Google Maps' MarkerOptions (see com.google.android.gms.maps.MapFragment).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    /**
     * Public fields here; Google's class has getters instead.
     */
    public LatLng position;
    public BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
