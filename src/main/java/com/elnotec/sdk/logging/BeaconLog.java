/*
 * Holds one upload batch: beacon sightings keyed by a string id, and region and action events
 * appended in call order. Each part has its own converter for LogManager.flush. toJson turns each
 * key's sighting list into proximity_data entries. It attaches Locator's current location at
 * serialization time, not at sighting time. The maps and lists are raw types, so element types are
 * checked only by the casts made when they are read.
 */
package com.elnotec.sdk.logging;

import com.elnotec.sdk.actions.TriggerInfo;
import com.elnotec.sdk.location.Locator;
import com.elnotec.system.clapis.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batch of beacon sightings, region events and action events
 */
public final class BeaconLog {
    /**
     * Each value must be an ArrayList of BeaconSighting; any other value makes toJson throw
     * ClassCastException.
     */
    public HashMap beaconData = new HashMap();
    public HashMap regionEventData = new HashMap();
    private List regionEvents = new ArrayList();
    private List actionEvents = new ArrayList();
    public boolean enabled = false;

    public long startTime = System.currentTimeMillis();

    /**
     * Returns the most recent sighting. An empty list throws IndexOutOfBoundsException, because
     * the index becomes -1.
     */
    public static BeaconSighting lastOf(List sightings) {
        return (BeaconSighting) sightings.get(sightings.size() - 1);
    }

    final JSONObject toJson() throws JSONException {
        JSONObject beaconDataJson = new JSONObject();

        // Produces one JSON entry per beacon key; an empty map gives an empty object.
        for (String key : (Set<String>) beaconData.keySet()) {
            List<BeaconSighting> beaconSightings = (ArrayList<BeaconSighting>) beaconData.get(key);
            JSONArray proximityData = new JSONArray();

            for (BeaconSighting sighting : beaconSightings) {
                JSONObject sightingJson = new JSONObject();
                sightingJson.put("t", sighting.status);
                // Enum ordinal. Reordering BleProximity changes the uploaded value.
                sightingJson.put("p", sighting.proximity.ordinal());
                sightingJson.put("pc", sighting.count);
                sightingJson.put("st", sighting.startTime);
                sightingJson.put("et", sighting.lastSeen);
                // Duration and the "uc" field are always written as 0.
                sightingJson.put("dt", 0);
                sightingJson.put("uc", 0);

                proximityData.put(sightingJson);
            }

            JSONObject beaconPayload = new JSONObject();
            beaconPayload.put("proximity_data", proximityData);
            // Fetched once per key. When getLocationJson returns null, JSONObject.put removes the
            // key, so "location" is left out of that payload.
            beaconPayload.put("location", Locator.getInstance().getLocationJson());

            beaconDataJson.put(key, beaconPayload);
        }

        return beaconDataJson;
    }

    public final void addRegionEvent(String type, Region region) {
        RegionLog event = new RegionLog(type, region);
        regionEvents.add(event);
    }

    public final void logEvent(String type, String actionId, TriggerInfo trigger) {
        ActionLog event = new ActionLog(type, actionId, trigger);
        actionEvents.add(event);
    }

    final JSONArray regionEventsToJson() throws JSONException {
        JSONArray events = new JSONArray();
        for (Object event : regionEvents) {
            // Only addRegionEvent appends to this list, so every element is a RegionLog.
            JSONObject regionEventJson = ((RegionLog) event).toJson();
            events.put(regionEventJson);
        }
        return events;
    }

    final JSONArray actionEventsToJson() throws JSONException {
        JSONArray events = new JSONArray();
        for (Object event : actionEvents) {
            JSONObject actionEventJson = ((ActionLog) event).toJson();
            events.put(actionEventJson);
        }
        return events;
    }
}
