/*
 * Stand-in for Google Maps' Marker (see com.google.android.gms.maps.MapFragment): a marker on the
 * map's list until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    public final LatLng position;
    /** The icon, or null for the default marker. */
    public final BitmapDescriptor icon;

    public Marker(List<Marker> map, LatLng position, BitmapDescriptor icon) {
        this.map = map;
        this.position = position;
        this.icon = icon;
    }

    public void remove() {
        map.remove(this);
    }
}
