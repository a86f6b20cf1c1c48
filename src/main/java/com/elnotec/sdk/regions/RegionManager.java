/*
 * Keeps one process-wide map from region id to Region, fills it from JSON arrays of beacon and geo
 * definitions, and reads it back by type. The beacon and geo monitors pull from it.
 * getBeaconRegions and getGeoRegions build fresh filtered lists on each call, while
 * registerBeaconRegions reads the public map directly. Entries are only ever added, never removed,
 * and the first region stored under an id keeps its slot.
 */
package com.elnotec.sdk.regions;

import com.elnotec.sdk.regions.beacon.BeaconIdRegion;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.sdk.regions.geo.GeoRegion;
import com.elnotec.system.clapis.Region;
import com.elnotec.system.logging.LogFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegionManager {

    private static RegionManager instance = null;
    /**
     * Keyed by Region.id. HashMap iteration order is unspecified, so the lists built below come
     * back in no set order.
     */
    public HashMap<String, Region> regions;

    protected RegionManager() {
        this.regions = new HashMap<String, Region>();
    }

    public static RegionManager getInstance() {
        if (instance == null) {
            instance = new RegionManager();
        }
        return instance;
    }

    public final void addRegion(Region region) {
        if (regions.get(region.id) == null) {
            regions.put(region.id, region);
        } else {
            LogFacade.debug("Region already exists in manager, setting again would erroneously erase state");
        }
    }

    public final void loadBeaconRegions(JSONArray regions) throws JSONException {
        for (int i = 0; i < regions.length(); i++) {
            // Each element needs an ibeacon object with uuid, major and minor. A missing key
            // throws JSONException out of the loop, and any earlier entries stay added.
            JSONObject ibeacon = regions.getJSONObject(i).getJSONObject("ibeacon");
            addRegion(new BeaconRegion(ibeacon.getString("uuid"), ibeacon.getInt("major"), ibeacon.getInt("minor")));
        }
    }

    public final List<BeaconIdRegion> getBeaconRegions() {
        List<BeaconIdRegion> beaconRegions = new ArrayList<BeaconIdRegion>();
        for (Region region : regions.values()) {
            // Only BeaconIdRegion matches here. The uuid/major/minor BeaconRegion entries made by
            // loadBeaconRegions are a different class and are not returned.
            if (region instanceof BeaconIdRegion) {
                beaconRegions.add((BeaconIdRegion) region);
            }
        }
        return beaconRegions;
    }

    public final void loadGeoRegions(JSONArray geoRegions) throws JSONException {
        for (int i = 0; i < geoRegions.length(); i++) {
            // The per-entry try lets a bad geo definition be logged and skipped while the
            // remaining entries still load.
            try {
                GeoRegion region = new GeoRegion(geoRegions.getJSONObject(i));
                addRegion(region);
            } catch(JSONException | IllegalArgumentException e) {
                LogFacade.error("Couldn't create geo region from json: "+geoRegions.toString(), e);
            }
        }
    }

    public final List<GeoRegion> getGeoRegions() {
        List<GeoRegion> geoRegions = new ArrayList<GeoRegion>();
        for (Region region : regions.values()) {
            if (region instanceof GeoRegion) {
                geoRegions.add((GeoRegion) region);
            }
        }
        return geoRegions;
    }
}
