/*
 * Stand-in for Google Maps' UiSettings (see MapFragment): the map's controls and gestures, kept as
 * flags.
 */
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Every flag starts false here, whereas Google Maps starts these gestures and controls
     * enabled.
     */
    public boolean zoomControls, compass, myLocationButton, indoorLevelPicker;
    public boolean rotateGestures, scrollGestures, tiltGestures, zoomGestures;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPicker = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGestures = scrollGestures = tiltGestures = zoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
