/*
 * Parses a registered beacon's JSON into its id, name, monitoring mode, tags and iBeacon identity.
 * It serialises the beacon back together with its current proximity. RangingListener replaces the
 * ranged field with each new sighting, so toBeaconJson reports the latest proximity.
 */
package com.elnotec.sdk.beacons;

import com.elnotec.sdk.actions.TriggerInfo;
import com.elnotec.sdk.actions.TriggerSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data transfer object representing 'known' beacons.
 *
 * Think beacons that a user has registered with the backend.
 */
public final class Beacon implements TriggerSource {

    /**
     * Built once in the constructor from the id and the type "beacon"; a later change to id does
     * not update it.
     */
    private TriggerInfo trigger;
    public String id;
    private String name;
    private List tags = new ArrayList();
    private String monitoring;
    public RangedBeacon ranged;

    /**
     * Every key here is read with a get method, so a missing id, name, monitoring, ibeacon or tags
     * entry throws JSONException. BeaconRegistry.loadBeacons then logs that entry and skips it.
     */
    public Beacon(final JSONObject json) throws JSONException {

        this.id = json.getString("id");
        this.name = json.getString("name");
        this.monitoring = json.getString("monitoring");
        // The "ibeacon" object needs uuid, major and minor, which become the key used to match
        // sightings.
        this.ranged = new RangedBeacon(json.getJSONObject("ibeacon"));

        JSONArray tagsJson = json.getJSONArray("tags");
        for (int i = 0; i < tagsJson.length(); i++) {

            tags.add(
                    tagsJson.getString(i)
            );

        }

        this.trigger = new TriggerInfo(this.id, "beacon");

    }

    @Override
    public final TriggerInfo getTrigger() {

        return this.trigger;

    }

    @Override
    public final JSONObject toJson() throws JSONException {
        return this.toBeaconJson();
    }

    public final JSONObject toBeaconJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("name", this.name);

        JSONArray tagsArray = new JSONArray();
        for (int i = 0; i < tags.size(); i++) {

            tagsArray.put(tags.get(i));

        }
        json.put("tags", tagsArray);

        // Only proximity is taken from the ranged data; monitoring is not written out.
        json.put("proximity", this.ranged.getProximity());

        return json;
    }

}
