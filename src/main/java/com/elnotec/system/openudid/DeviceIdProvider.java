package com.elnotec.system.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gives the device a stable id, kept in the app's preferences: the stored one, else the id most
 * of the device's sources agree on (ANDROID_ID, when it is not the value many devices share),
 * else a random 64-bit hex value. Ready as soon as start returns.
 */
public final class DeviceIdProvider {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    private static String deviceId = null;
    private static boolean ready = false;

    /** Candidate id to the number of sources giving it. */
    final Map<String, Integer> counts = new HashMap<String, Integer>();

    public static void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored id is reused unchanged, so it lasts across restarts while the preferences are
        // kept.
        deviceId = prefs.getString(PREF_KEY, null);
        if (deviceId == null) {
            DeviceIdProvider provider = new DeviceIdProvider();
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An ANDROID_ID shorter than 15 characters is not counted; with no candidate, the
            // random value is used.
            if (androidId != null && androidId.length() >= 15 && !androidId.equals("9774d56d682e549c")) {
                provider.count(androidId);
            }
            deviceId = provider.mostCommon();
            if (deviceId == null) {
                // Hex without leading zeros, so 1 to 16 digits. E.g. 255 gives "ff", and a
                // negative value gives 16 digits.
                deviceId = Long.toHexString(new SecureRandom().nextLong());
            }
            // commit writes before ready is set, so the next start reads this same id.
            prefs.edit().putString(PREF_KEY, deviceId).commit();
        }
        ready = true;
    }

    private void count(String id) {
        Integer n = counts.get(id);
        counts.put(id, n == null ? 1 : n + 1);
    }

    private String mostCommon() {
        TreeMap<String, Integer> sorted = new TreeMap<String, Integer>(new ValueComparator(this));
        sorted.putAll(counts);
        return sorted.isEmpty() ? null : sorted.firstKey();
    }

    public static boolean isReady() {
        return ready;
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
