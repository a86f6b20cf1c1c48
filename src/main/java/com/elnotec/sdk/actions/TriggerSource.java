/*
 * Implemented by the beacons and geo regions that ActionManager passes as triggers.
 */
package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

public interface TriggerSource {
    TriggerInfo getTrigger();

    JSONObject toJson() throws JSONException;
}
