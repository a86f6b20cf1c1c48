/*
 * Pairs a trigger id with a trigger type; the JSON constructor and toJson use the same trigger_id
 * and trigger_type keys, so values round-trip.
 */
package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

public final class TriggerInfo {

    public String triggerId;
    public String triggerType;

    public TriggerInfo(String triggerId, String triggerType) {
        this.triggerId = triggerId;
        this.triggerType = triggerType;
    }

    public TriggerInfo(JSONObject json) throws JSONException {
        // getString throws JSONException if either key is missing.
        this.triggerId = json.getString("trigger_id");
        this.triggerType = json.getString("trigger_type");
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("trigger_type", this.triggerType);
        json.putOpt("trigger_id", this.triggerId);
        return json;
    }
}
