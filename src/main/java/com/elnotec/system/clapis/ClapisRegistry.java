package com.elnotec.system.clapis;

import com.elnotec.sdk.location.Locator;
import com.elnotec.sdk.regions.geo.GeoRegion;
import com.elnotec.system.regionmonitoring.BeaconRegionListener;
import com.elnotec.system.regionmonitoring.GeoRegionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton holding the monitored regions by id and the listeners told of entering and leaving
 * them; BleScanner tracks the beacon regions, Locator's geofences the geo regions.
 */
public final class ClapisRegistry {

    private static ClapisRegistry instance = null;

    public HashMap<String, Region> regions = new HashMap<String, Region>();
    public List<BeaconRegionListener> beaconListeners = new ArrayList<BeaconRegionListener>();
    public List<GeoRegionListener> geoListeners = new ArrayList<GeoRegionListener>();

    public static ClapisRegistry getInstance() {
        if (instance == null) {
            instance = new ClapisRegistry();
        }
        return instance;
    }

    /**
     * A region already registered under the id is kept, with its state; a new geo region also
     * gets its geofence.
     */
    public void register(Region region) {
        // The first region under an id stays, with its state. Registering again never resets that
        // state or adds a second geofence.
        if (regions.get(region.id) != null) {
            return;
        }
        regions.put(region.id, region);
        if (region instanceof GeoRegion) {
            Locator.getInstance().addGeofence((GeoRegion) region);
        }
    }
}
