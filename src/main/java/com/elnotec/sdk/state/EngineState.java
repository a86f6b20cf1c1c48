/*
 * Holds engine-wide settings as static fields and persists some of them in the default
 * SharedPreferences. Constructing the singleton first resolves a device id, waiting briefly for
 * the provider. It then resolves an application id, preferring a stored one over the manifest
 * meta-data, and throws when neither exists. The setters write both the field and its preference
 * key, and the load methods restore the fields from those keys with defaults. Every one of them
 * reads ELNOTECService.appContext, which must be set first.
 */
package com.elnotec.sdk.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.system.classes.LookupMap;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.LogFacade;
import com.elnotec.system.openudid.DeviceIdProvider;

import java.util.HashMap;

public final class EngineState {
    /**
     * Fallback value, kept whenever the device id provider returns null.
     */
    public static String deviceId = "UNKNOWN";
    public static String applicationId;
    public static String packageName;
    public static boolean muteBluetoothOffAlert;
    public static boolean muteRequestAlerts;
    public static boolean locationActive;
    public static int lastResourceId;
    public static String lastActivity;

    private static EngineState instance = null;

    /**
     * ELNOTECService.appContext must be set before construction. The device id is resolved first,
     * then the application id.
     */
    protected EngineState() throws MissingApplicationIdException {
        initDeviceId();
        // ensure we have an application id, stored or manifest-declared
        String manifestApplicationId;
        String storedAppId;
        Context appContext = ELNOTECService.appContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The stored id is read under the same key the manifest uses. This constructor never
        // writes that key, so a value is only found if it was stored elsewhere.
        storedAppId = prefs.getString("ELNOTEC_APPLICATION_ID", null);
        if (storedAppId != null) {
            LogFacade.info("Retrieved stored application id: "+storedAppId);
            EngineState.applicationId = storedAppId;
        } else {
            manifestApplicationId = readManifestApplicationId(appContext);
            if(manifestApplicationId != null) {
                LogFacade.info("Using manifest application id: "+manifestApplicationId);
                EngineState.applicationId = manifestApplicationId;
            } else {
                LogFacade.warning("No application id found in manifest. Cannot start Lumora Engine!");
                LogFacade.warning("Please add ELNOTEC_APPLICATION_ID metadata to your application tag.");
                throw new MissingApplicationIdException();
            }
        }
        EngineState.packageName = ELNOTECService.appContext.getPackageName();
    }

    public static EngineState getInstance() throws MissingApplicationIdException {
        if (instance == null) {
            // If the constructor throws, instance stays null, so the next call repeats the whole
            // resolution, including the device id wait.
            instance = new EngineState();
        }
        return instance;
    }

    private static String readManifestApplicationId(Context context) {
        String applicationId = null;
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            // metaData is null when the application tag has no meta-data. The resulting
            // NullPointerException is caught and null is returned, the same result as when the key
            // is absent.
            applicationId = metaData.getString("ELNOTEC_APPLICATION_ID");
        } catch (final PackageManager.NameNotFoundException e) {
            LogFacade.error("Failed to load meta-data, NameNotFound", e);
        } catch (NullPointerException e) {
            LogFacade.error("Failed to load meta-data, NullPointer", e);
        }
        return applicationId;
    }

    public static void setLastResource(int lastResourceId) {
        EngineState.lastResourceId = lastResourceId;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_resource", lastResourceId);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    public static void setLastActivity(String lastActivity) {
        EngineState.lastActivity = lastActivity;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_activity", lastActivity);
        editor.commit();
    }

    public static void setEngineOptions(HashMap options) {
        // A null map changes nothing and persists nothing, so earlier values stay in place.
        if(options == null) {
            return;
        }
        LookupMap engineOptions = new LookupMap(options);
        // The option values must be Booleans; a value of any other type fails the cast with
        // ClassCastException.
        EngineState.muteBluetoothOffAlert = (Boolean)engineOptions.getOrDefault(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, false);
        EngineState.muteRequestAlerts = (Boolean)engineOptions.getOrDefault(ROXConsts.ENGINE_OPTIONS_MUTE_REQUEST_ALERTS, false);
        // locationActive is the inverse of the start-deactivated option. Passing true gives
        // locationActive false, and the preference then stores true again.
        EngineState.locationActive = !(Boolean)engineOptions.getOrDefault(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, EngineState.muteBluetoothOffAlert);
        editor.putBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_REQUEST_ALERTS, EngineState.muteRequestAlerts);
        editor.putBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, !EngineState.locationActive);
        editor.commit();
    }

    public static void loadEngineOptions() {
        EngineState.muteBluetoothOffAlert = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT, false);
        EngineState.muteRequestAlerts = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_MUTE_REQUEST_ALERTS, false);
        // With no stored options, the defaults give both mute flags false and locationActive true.
        EngineState.locationActive = !PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getBoolean(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, false);
        LogFacade.verbose("Loaded engine options mute bluetooth: "+EngineState.muteBluetoothOffAlert + " mute request: "+EngineState.muteRequestAlerts +" location activated: "+EngineState.locationActive);
    }

    public static void loadLastResource() {
        // Falls back to 0 when no resource has been saved; lastActivity likewise falls back to
        // null.
        EngineState.lastResourceId = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getInt("last_resource", 0);
        LogFacade.verbose("Loaded last notification resource: "+EngineState.lastResourceId);
    }

    public static void loadLastActivity() {
        EngineState.lastActivity = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).getString("last_activity", null);
        LogFacade.verbose("Loaded last default activity name: "+EngineState.lastActivity);
    }

    private static void initDeviceId() {
        DeviceIdProvider.start(ELNOTECService.appContext);
        int slept = 0;
        // Polls every 10 ms for up to 2000 ms, which is at most 200 sleeps, and blocks the calling
        // thread meanwhile.
        while(!DeviceIdProvider.isReady() && slept < 2000) {
            try {
                Thread.sleep(10);
                slept += 10;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogFacade.debug("Slept for: "+slept+"ms");
        // If the provider is still not ready after the wait, whatever it returns is taken, and a
        // null becomes UNKNOWN.
        EngineState.deviceId = DeviceIdProvider.getDeviceId();
        if (EngineState.deviceId == null) {
            EngineState.deviceId = "UNKNOWN";
        }
        LogFacade.info("Device id: "+EngineState.deviceId);
    }
}
