/*
 * Records one action event with its type, action id and the trigger's id and type, stamped at
 * creation by BaseLog, and serializes it for the action_events array of an upload.
 */
package com.elnotec.sdk.logging;

import com.elnotec.sdk.actions.TriggerInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action log
 */
public final class ActionLog extends BaseLog {
    private String triggerType;
    private String triggerId;
    private String actionId;

    public ActionLog(String type, String actionId, TriggerInfo trigger) {
        super(type);

        this.actionId = actionId;
        // trigger must be non-null, or the constructor throws NullPointerException.
        this.triggerId = trigger.triggerId;
        this.triggerType = trigger.triggerType;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // putOpt skips null values, so a missing id leaves its key out of the JSON.
        json.putOpt("trigger_id", triggerId);
        json.putOpt("trigger_type", triggerType);
        json.putOpt("action_id", actionId);
        json.putOpt("type", this.type);
        json.putOpt("ts", this.timestamp);
        return json;
    }
}
