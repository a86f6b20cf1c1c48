/*
 * Builds a geo region from one JSON definition and wraps it as a single Android geofence that
 * fires on both enter and exit and never expires. The region id serves as the geofence request id.
 * The same id names the TriggerInfo handed to actions, and toJson writes the fields back out as
 * JSON.
 */
package com.elnotec.sdk.regions.geo;

import com.google.android.gms.location.Geofence;
import com.elnotec.sdk.actions.TriggerInfo;
import com.elnotec.sdk.actions.TriggerSource;
import com.elnotec.system.clapis.Region;
import com.elnotec.system.clapis.RegionType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single geo region.
 *
 */
public final class GeoRegion extends Region implements TriggerSource {

    private double latitude;
    private double longitude;
    private float radius;

    private String name;
    private TriggerInfo trigger;
    private JSONArray tags;

    /**
     * Holds exactly the one geofence built in the constructor.
     */
    public List<Geofence> geofences;

    public GeoRegion(JSONObject jsonObject) throws JSONException {
        this.regionType = RegionType.GEO;
        // "location" is optional; without it latitude, longitude and radius stay 0, and
        // Geofence.Builder refuses a radius of 0 (IllegalArgumentException), so
        // RegionManager.loadGeoRegions skips the entry.
        JSONObject location = jsonObject.optJSONObject("location");
        if (location != null) {
            this.latitude = location.getDouble("lat");
            this.longitude = location.getDouble("lon");
            // The radius is narrowed to float for the geofence builder; for example, 150.0 becomes
            // 150.0f.
            this.radius = (float)location.getDouble("radius");
        }
        // name, tags and id are required. getString or getJSONArray throws JSONException when one
        // is missing, and loadGeoRegions catches and logs it.
        this.name = jsonObject.getString("name");
        this.tags = jsonObject.getJSONArray("tags");
        this.id = jsonObject.getString("id");
        this.trigger = new TriggerInfo(this.id, "geofence");
        Geofence geofence = new Geofence.Builder()
                .setRequestId(this.id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER|Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(this.latitude, this.longitude, this.radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
        this.geofences = new ArrayList<Geofence>();
        this.geofences.add(geofence);
    }

    @Override
    public final TriggerInfo getTrigger() {
        return this.trigger;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("id", this.id);
        // Coordinates and radius go out as top-level lat, lon and radius keys, not inside the
        // location object the constructor reads.
        jsonObject.putOpt("lat", this.latitude);
        jsonObject.putOpt("lon", this.longitude);
        jsonObject.putOpt("radius", this.radius);
        jsonObject.putOpt("tags", this.tags);
        jsonObject.putOpt("name", this.name);
        return jsonObject;
    }
}
