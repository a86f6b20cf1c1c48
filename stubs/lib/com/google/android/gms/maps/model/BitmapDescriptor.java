/*
 * Stand-in for Google Maps' BitmapDescriptor (see com.google.android.gms.maps.MapFragment): a
 * marker's image.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
