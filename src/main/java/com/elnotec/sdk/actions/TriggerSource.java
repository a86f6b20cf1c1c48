package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented by beacons and geo regions, so they can be passed to fireAction.
 */
public abstract interface TriggerSource
{
  public abstract TriggerInfo getTrigger();
  
  public abstract JSONObject toJson()
    throws JSONException;
}
