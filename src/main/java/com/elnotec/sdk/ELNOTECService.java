/*
 * Runs the engine as an Android service, and runs it once per service life: the static
 * engineStarted flag makes startEngine run on the first start command only, until onDestroy tears
 * down scanning, geo regions and location and clears the flag. startEngine works in a fixed order.
 * It checks that EngineState can be built, then settles the options, notification resource and
 * default activity from the intent or from storage, and fills DeviceInfo. Only after that does it
 * start location, ask for a push id if none is stored, and post the registration. setAlias and
 * requestNearby post their own requests through the shared ApiClient and report back through their
 * handlers.
 */
package com.elnotec.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.api.ApiClient;
import com.elnotec.sdk.api.RegistrationHandler;
import com.elnotec.sdk.api.RegistrationState;
import com.elnotec.sdk.api.SetAliasHandler;
import com.elnotec.sdk.location.Locator;
import com.elnotec.sdk.push.GcmRegisterTask;
import com.elnotec.sdk.push.GcmRegistrar;
import com.elnotec.sdk.regions.geo.GeoRegionMonitor;
import com.elnotec.sdk.state.DeviceInfo;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.ble.BleScanner;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.LogFacade;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's start: the host app starts this service with an Intent carrying the engine options
 * (a HashMap of ROXConsts keys to Booleans), the notification icon and the default activity's
 * class name. It reads the application id, keeps or loads those settings, starts location, push
 * and the device registration with the vendor server, which starts beacon monitoring and ranging.
 */
public class ELNOTECService extends Service {
    /**
     * Keys of the start Intent's extras; for the resource and the activity, an absent extra means
     * the stored value is loaded instead.
     */
    public static final String EXTRA_ENGINE_OPTIONS = "engine_options";
    public static final String EXTRA_NOTIFICATION_RESOURCE = "notification_resource";
    public static final String EXTRA_DEFAULT_ACTIVITY = "default_activity";

    /**
     * Set in onCreate to the application context and never cleared, so it outlives the service
     * instance.
     */
    public static Context appContext;
    /**
     * Static, so it is shared across service instances; it is set only at the end of startEngine
     * and cleared in onDestroy, which lets a later start command start the engine again.
     */
    public static boolean engineStarted = false;
    private static ELNOTECService instance = null;

    /**
     * Null before onCreate and after onDestroy, so callers reaching setAlias or requestNearby
     * through it must check for null.
     */
    public static ELNOTECService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it recreates a sticky service, becomes an
        // empty one, so every extra falls back to its stored value; with the engine already
        // running, the command changes nothing.
        if (!engineStarted) {
            startEngine(intent == null ? new Intent() : intent);
        }
        // The system recreates the service after killing it, and that restart runs startEngine
        // again because onDestroy cleared engineStarted.
        return START_STICKY;
    }

    private void startEngine(Intent intent) {
        try {
            // Called only for its exception: without an application id the service stops itself,
            // and engineStarted stays false.
            EngineState.getInstance();
        } catch (MissingApplicationIdException e) {
            LogFacade.error("Engine not started", e);
            stopSelf();
            return;
        }
        // A null options map leaves the loaded options in place.
        EngineState.loadEngineOptions();
        EngineState.setEngineOptions((HashMap) intent.getSerializableExtra(EXTRA_ENGINE_OPTIONS));
        // hasExtra, not getIntExtra's default, decides; otherwise a missing extra would store 0
        // over the saved resource.
        if (intent.hasExtra(EXTRA_NOTIFICATION_RESOURCE)) {
            EngineState.setLastResource(intent.getIntExtra(EXTRA_NOTIFICATION_RESOURCE, 0));
        } else {
            EngineState.loadLastResource();
        }
        if (intent.hasExtra(EXTRA_DEFAULT_ACTIVITY)) {
            EngineState.setLastActivity(intent.getStringExtra(EXTRA_DEFAULT_ACTIVITY));
        } else {
            EngineState.loadLastActivity();
        }
        // Must run before register, which sends DeviceInfo.toJson as the request body.
        fillDeviceInfo();

        Locator.getInstance().initLocation(false);
        // Asks for a push id only when none is stored, so a restart reuses the saved one.
        if (GcmRegistrar.getRegistrationId(this).isEmpty()) {
            new GcmRegisterTask(this).execute();
        }
        register();
        // Set once the request is posted, not when the server answers; it is also set when
        // register only logged an encoding error.
        engineStarted = true;
    }

    private void fillDeviceInfo() {
        DeviceInfo.systemName = "Android";
        DeviceInfo.osVersion = Build.VERSION.RELEASE;
        DeviceInfo.deviceType = Build.DEVICE;
        DeviceInfo.deviceModel = Build.MODEL;
        // These static fields are what register sends, so both system services are read here,
        // before any request is made.
        DeviceInfo.carrierName = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        DeviceInfo.macAddress = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
    }

    private static StringEntity jsonEntity(JSONObject json) throws UnsupportedEncodingException {
        // The content type is set on the entity as well as passed to post, so the body carries it
        // either way.
        StringEntity entity = new StringEntity(json.toString());
        entity.setContentType("application/json");
        return entity;
    }

    /** Registers this device with the vendor server, which answers its alias, options and beacon regions. */
    private void register() {
        try {
            // The URL placeholders are filled in by ApiClient.resolveUrl, and the shared
            // RegistrationState is handed to the handler that reads the answer.
            ApiClient.getInstance().httpClient.post(null,
                    ApiClient.resolveUrl("<api_root>/applications/<application_id>/devices/<device_id>"),
                    jsonEntity(DeviceInfo.toJson()), "application/json",
                    new RegistrationHandler(RegistrationState.getInstance()));
        } catch (UnsupportedEncodingException e) {
            LogFacade.error("Couldn't register device", e);
        }
    }

    /**
     * The callback fails here only when the body can't be built; otherwise SetAliasHandler, given
     * the alias and callback, reports the outcome.
     */
    public void setAlias(String alias, ELNOTECStatusCallback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("alias", alias);
            ApiClient.getInstance().httpClient.put(null,
                    ApiClient.resolveUrl("<api_root>/applications/<application_id>/devices/<device_id>/alias"),
                    jsonEntity(json), "application/json",
                    new SetAliasHandler(RegistrationState.getInstance(), alias, callback));
        } catch (JSONException | UnsupportedEncodingException e) {
            LogFacade.error("Couldn't set alias", e);
            // The message includes the alias RegistrationState still holds, since this one was
            // never sent.
            callback.onFailure("Failed to set alias: " + alias + ". Current alias is: " + RegistrationState.getInstance().alias);
        }
    }

    /** Asks the vendor server what is near the current location and loads its answer. */
    public void requestNearby() {
        try {
            JSONObject json = new JSONObject();
            // putOpt skips a null location, so the request then goes without "loc".
            json.putOpt("loc", Locator.getInstance().getLocationJson());
            ApiClient.getInstance().putNearby(json, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A response that can't be parsed is logged, not rethrown, so it does not
                        // reach the HTTP library.
                        ActionManager.handleNearbyResponse(response);
                    } catch (JSONException e) {
                        LogFacade.error("Couldn't parse nearby response", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                    // error may be null, and the message is then just the status code.
                    LogFacade.warning("Nearby failure " + statusCode + (error != null ? ": " + error.getLocalizedMessage() : ""));
                }
            });
        } catch (JSONException | UnsupportedEncodingException e) {
            LogFacade.error("Couldn't request nearby", e);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs only for an engine that started, which keeps a failed start from stopping
        // things that never ran.
        if (engineStarted) {
            try {
                // Without a Bluetooth adapter getInstance throws, and then there is no scan to
                // stop.
                BleScanner.getInstance().stopScanning();
            } catch (BleNotAvailableException e) {
                LogFacade.warning("Bluetooth is not available, no scan to stop");
            }
            GeoRegionMonitor.unregisterGeoRegions();
            Locator.getInstance().disconnectLocation();
            engineStarted = false;
        }
        // Cleared so getInstance never hands out a destroyed service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
