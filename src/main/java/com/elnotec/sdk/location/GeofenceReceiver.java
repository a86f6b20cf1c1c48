/*
 * Receives geofence broadcasts from the Play services location client and passes enter and exit
 * transitions to the SDK's region listeners. An error intent is only logged. For a transition
 * intent, each triggering fence's request id is looked up in the ClapisRegistry region map, and
 * every registered GeoRegionListener gets onEnter or onExit with the matching GeoRegion. Fences
 * whose id maps to no region are skipped silently.
 */
package com.elnotec.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.elnotec.sdk.regions.geo.GeoRegion;
import com.elnotec.system.clapis.ClapisRegistry;
import com.elnotec.system.logging.LogFacade;
import com.elnotec.system.regionmonitoring.GeoRegionListener;

import java.util.List;

public class GeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        intent.getAction();

        // If the error extra is present, this is an error intent
        if (LocationClient.hasError(intent)) {

            // Report an error
            LogFacade.warning("Geofence receiver has error");
            // The error text is read from a string extra under this key; if the extra is absent
            // the value is null and the log line shows "null".
            String errorText = intent.getStringExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS");
            LogFacade.warning("Geofence error: " + errorText);

        } else {

            // Otherwise, it's a transition intent
            handleGeofenceIntent(intent);
        }
    }

    private static void handleGeofenceIntent(Intent intent) {
        // Both the transition type and the list of triggering fences come from the same intent
        // extras, so one intent yields one transition type for all its fences.
        int transitionType = LocationClient.getGeofenceTransition(intent);
        List<Geofence> triggeredGeofence = LocationClient.getTriggeringGeofences(intent);

        if(transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            for(Geofence fence : triggeredGeofence) {
                ClapisRegistry registry = ClapisRegistry.getInstance();
                // Fences are matched to regions by request id, so a fence must be registered with
                // its region's id. The cast assumes the stored entry is a GeoRegion; any other
                // Region subtype under that id throws ClassCastException.
                GeoRegion region = (GeoRegion) registry.regions.get(fence.getRequestId());
                if(region != null) {
                    for (GeoRegionListener listener : registry.geoListeners) {
                        listener.onEnter(region);
                    }
                }
            }
        } else if(transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            for(Geofence fence : triggeredGeofence) {
                ClapisRegistry registry = ClapisRegistry.getInstance();
                GeoRegion region = (GeoRegion) registry.regions.get(fence.getRequestId());
                if(region != null) {
                    for (GeoRegionListener listener : registry.geoListeners) {
                        listener.onExit(region);
                    }
                }
            }
        } else {
            // Reached for any transition value other than enter or exit, such as dwell; nothing is
            // dispatched.
            LogFacade.warning("Error");
        }
    }
}
