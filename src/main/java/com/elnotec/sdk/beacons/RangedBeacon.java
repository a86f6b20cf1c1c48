/*
 * Adapts a BleBeacon sighting, or an "ibeacon" JSON object, into a beacon identity keyed by uuid,
 * major and minor. It also serialises the sighting's signal data.
 */
package com.elnotec.sdk.beacons;

import com.elnotec.system.ble.BleBeacon;

import org.json.JSONException;
import org.json.JSONObject;

public final class RangedBeacon extends BleBeacon implements BeaconKey {

    private String cachedKey;

    public RangedBeacon(final BleBeacon beacon) {

        super(beacon);

    }

    /**
     * Requires a uuid string and integer major and minor; a missing or mistyped one throws
     * JSONException.
     */
    public RangedBeacon(final JSONObject json) throws JSONException {

        super(
                json.getString("uuid"),
                json.getInt("major"),
                json.getInt("minor")
        );

    }

    @Override
    public final String getKey() {

        // The key is built once and reused, keeping the original case. The returned value is
        // upper-cased on each call: uuid "abcd", major 1 and minor 2 give "ABCD_1_2".
        if (this.cachedKey == null) {

            this.cachedKey = this.uuid + "_" + this.major + "_" + this.minor;

        }

        return this.cachedKey.toUpperCase();

    }

    /**
     * Nests the identity under "id" and puts rssi, accuracy and proximity from this sighting at
     * the top level.
     */
    public final JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        JSONObject id = new JSONObject();
        id.put("uuid", this.uuid);
        id.put("major", this.major);
        id.put("minor", this.minor);
        json.put("id", id);

        json.put("rssi", this.rssi);
        json.put("accuracy", this.accuracy);

        json.put("proximity", this.proximity);

        return json;

    }

}
