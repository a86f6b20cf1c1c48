/*
 * Holds static device descriptors that are set elsewhere and serializes them into one JSON object
 * with snake_case keys.
 */
package com.elnotec.sdk.state;

import com.elnotec.system.logging.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    public static String systemName;
    public static String osVersion;
    public static String deviceType;
    public static String deviceModel;
    public static String carrierName;
    public static String macAddress;

    public static JSONObject toJson() {
        JSONObject deviceJson = new JSONObject();
        try {
            // putOpt skips null values, so any field not yet set is left out of the result instead
            // of being written as null.
            deviceJson.putOpt("carrier_name", carrierName);
            deviceJson.putOpt("os_version", osVersion);
            deviceJson.putOpt("device_type", deviceType);
            deviceJson.putOpt("device_model", deviceModel);
            deviceJson.putOpt("system_name", systemName);
            deviceJson.putOpt("mac_address", macAddress);
        } catch (JSONException e) {
            LogFacade.error("Couldn't create device info dictionary", e);
        }
        return deviceJson;
    }
}
