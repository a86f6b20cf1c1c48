/*
 * Stand-in for Google Maps' Polyline (see com.google.android.gms.maps.MapFragment): a line drawn on
 * the map until removed. (The app keeps a field of this type but never adds one.)
 */
package com.google.android.gms.maps.model;

public final class Polyline {
    public boolean visible = true;

    public void remove() {
        visible = false;
    }
}
