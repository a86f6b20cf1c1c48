package com.elnotec.sdk.external;

/**
 * String constants shared between the service and receiving apps. Several are non-final statics,
 * so any caller can reassign them at runtime and both sides must read the same field.
 */
public class ROXConsts {

    // Service start options
    public static String ENGINE_OPTIONS_START_LOCATION_DEACTIVATED = "start_location_deactivated";
    /**
     * Option keys are read when the service starts. Changing a value breaks callers that pass the
     * old key.
     */
    public static String ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT = "mute_bluetooth_alert";
    public static String ENGINE_OPTIONS_MUTE_REQUEST_ALERTS = "mute_request_alerts";

    /**
     * Action string for device state broadcasts. Receivers filter on this exact value.
     */
    public static String DEVICE_STATE_NOTIFICATION = "com.elnotec.device_state";

    // Notifications related to alias setting
    public static String ALIAS_SET_SUCCESS = "com.elnotec.alias_success";
    /**
     * The success and failure actions differ only in suffix, so each alias-setting outcome needs
     * its own filter action.
     */
    public static String ALIAS_SET_FAILURE = "com.elnotec.alias_failure";

    // Remote notification
    public static final String REMOTE_NOTIF = "com.elnotec.remote";

    // A notification intent that informs listening applications that a
    // beacon has been updated
    // ranging information
    public static final String BEACON_RANGE_UPDATE = "com.elnotec.sdk.beacon_range_updated";

    /**
     * Separate from BROADCAST_PREFIX. MESSAGE_FIRED, WEBHOOK_POSTED and BEACON_RANGE_UPDATE begin
     * with the prefix, while this identifier does not.
     */
    public static final String BROADCAST_IDENTIFIER = "com.elnotec.broadcast";

    // Keys and values in data bundle that are supplied with the BEACON_RANGE_UPDATE
    // event.
    public static String BEACON_ID = "beacon_id";
    /**
     * Bundle keys for BEACON_RANGE_UPDATE extras. Renaming one silently yields null on the
     * receiving side.
     */
    public static String BEACON_NAME = "beacon_name";
    public static String BEACON_TAGS = "beacon_tags";
    public static String PROXIMITY_VALUE = "proximity_value";
    public static String PROXIMITY_STRING = "proximity_string";

    // Keys and values for GeoRegion notifications
    public static String NotifGeoRegionId = "georegion_id";
    /**
     * Geo region extras. Latitude, longitude and radius travel as separate keys, not as one
     * location object.
     */
    public static String NotifGeoRegionLat = "georegion_lat";
    public static String NotifGeoRegionLon = "georegion_lon";
    public static String NotifGeoRegionRadius = "georegion_radius";
    public static String NotifGeoRegionName = "georegion_name";
    public static String NotifGeoRegionTags = "georegion_tags";


    // Used by the service to send broadcast notifications to  inform
    // system events
    public static final String BROADCAST_PREFIX = "com.elnotec.sdk";

    // Used by the service to inform receivers that a message has been
    // fired
    public static final String MESSAGE_FIRED = "com.elnotec.sdk.message_fired";

    // Used by the service to inform receivers that a webhook has been
    // fired
    public static final String WEBHOOK_POSTED = "com.elnotec.sdk.webhook_posted";

    // Message receiver extra data
    public static final String EXTRA_MESSAGE_DATA = "message_data";
    /**
     * Extra keys for message broadcasts. They are plain names with no package prefix, so they must
     * not clash with other extras on the same intent.
     */
    public static final String EXTRA_ACTIVITY_INTENT = "notification_intent";
    public static final String EXTRA_MESSAGE_PARCEL = "message_parcel";
    public static final String EXTRA_MESSAGE_TRIGGER = "trigger";
    public static final String EXTRA_MESSAGE_ACTION = "action";

    // JSON String that is sent to receivers
    public static final String EXTRA_BROADCAST_JSON = "broadcast_json";

    // Ranging data to be broadcast
    public static final String EXTRA_RANGE_DATA = "ranging_data";

}
