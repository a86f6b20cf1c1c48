/*
 * Singleton wrapper around the Play services LocationClient that runs short high-accuracy location
 * bursts and registers geofences. initLocation connects the client asynchronously, and onConnected
 * starts a burst only if updatesRequested is set. So a startUpdatingLocation call made before the
 * connection completes is carried out once it completes. A burst ends on the first fix with
 * accuracy under 20 m or by a stop posted 30 s later on the main looper. A successful geofence add
 * also starts a burst.
 */
package com.elnotec.sdk.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationStatusCodes;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.regions.geo.GeoRegion;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.LogFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Locator implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnAddGeofencesResultListener,
        LocationClient.OnRemoveGeofencesResultListener,
        LocationListener {
    // The request used for location updates
    private LocationRequest locationRequest;
    // The client for locations service
    private LocationClient locationClient;
    // Set to true when location updates are requested
    boolean updatesRequested;
    /**
     * Built once in the constructor and shared by every addGeofence call, so all fences report
     * through the same broadcast.
     */
    private PendingIntent geofencePendingIntent;
    // The pending 30 s stop of the latest burst; a new burst or a disconnect cancels it.
    private final Handler stopHandler = new Handler(Looper.getMainLooper());
    /**
     * A single task instance, so removeCallbacks(stopTask) can find and cancel the stop that is
     * already pending.
     */
    private final LocationStopTask stopTask = new LocationStopTask(this);
    /**
     * Created on the first getInstance call; later calls return the same object, so the
     * constructor's receiver registration happens once.
     */
    private static Locator instance = null;

    /**
     * Needs ELNOTECService.appContext to be set first, or the client and receivers get a null
     * context.
     */
    protected Locator() {
        locationRequest = LocationRequest.create();
        // Updates every 5000 ms, accepting results as fast as every 1000 ms; within the 30 s burst
        // this gives about six regular fixes.
        locationRequest.setInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(1000);

        updatesRequested = false;
        // This object is passed as both the connection callback and the failure listener, so the
        // client's results arrive in onConnected and onConnectionFailed below.
        locationClient = new LocationClient(ELNOTECService.appContext, this, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");
        filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");
        filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
        filter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

        // Registers a receiver for these geofence actions with the local broadcast manager, so
        // only intents sent through LocalBroadcastManager can reach it.
        LocalBroadcastManager.getInstance(ELNOTECService.appContext).registerReceiver(new GeofenceReceiver(), filter);

        Intent intent = new Intent("com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE");
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras
        // instead of creating a second one.
        geofencePendingIntent = PendingIntent.getBroadcast(ELNOTECService.appContext, 189572, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Locator getInstance() {
        if(instance == null) {
            instance = new Locator();
        }

        return instance;
    }

    public void addGeofence(GeoRegion region) {
        // Adds every fence of the region under the shared pending intent; the outcome arrives in
        // onAddGeofencesResult.
        locationClient.addGeofences(region.geofences, geofencePendingIntent, this);
    }

    public void disconnectLocation() {
        // Cancels the pending stop first so it cannot run after the client is disconnected.
        stopHandler.removeCallbacks(stopTask);
        // Updates are removed only while connected; the client is disconnected in either case.
        if (locationClient.isConnected()) {
            stopLocationUpdates();
        }
        locationClient.disconnect();
    }

    public Location getLocation() {
        if(locationClient.isConnected()) {
            // getLastLocation can still return null when there is no fix yet.
            return locationClient.getLastLocation();
        } else {
            return null;
        }
    }

    /**
     * Returns null when the client is disconnected, when there is no last fix, or when building
     * the JSON fails. BeaconLog stores this value under "location", so in those cases that key is
     * missing from the upload.
     */
    public JSONObject getLocationJson() {
        if(locationClient.isConnected()) {
            Location location = locationClient.getLastLocation();
            if(location != null) {
                try {
                    RoxLocation roxLocation = new RoxLocation(location);
                    return roxLocation.toJson();
                } catch (JSONException ex) {
                    LogFacade.error("Couldn't create ROX Location from current location", ex);
                    return null;
                }

            } else{
                return null;
            }
        } else{
            return null;
        }
    }

    /**
     * Each call schedules a 30 s stop on the main looper in place of the earlier one, so updates
     * last about 30 s from the latest call unless a fix under 20 m ends them sooner.
     */
    private void startLocationUpdates() {
        // When location is deactivated, no updates are requested and no stop is scheduled.
        if ( !EngineState.locationActive ) {
            LogFacade.warning("Location is deactivated, will not start location update");
        } else {
            locationClient.requestLocationUpdates(locationRequest, this);
            // Replacing the earlier stop keeps only one pending: calls at t=0 and t=10 s end the
            // burst at t=40 s, not at t=30 s.
            stopHandler.removeCallbacks(stopTask);
            stopHandler.postDelayed(stopTask, 30000);
        }
    }

    final void stopLocationUpdates() {
        // Does not cancel the pending stop task, so that task still runs later and repeats the
        // removal.
        locationClient.removeLocationUpdates(this);
    }

    public void initLocation(boolean requestUpdates) {
        // Only records the flag here; connecting is asynchronous, and updates start in
        // onConnected.
        this.updatesRequested = requestUpdates;
        locationClient.connect();
    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        if (statusCode == LocationStatusCodes.SUCCESS) {
            LogFacade.debug("Geofences added successfully: " + Arrays.toString(geofenceRequestIds));
            // startUpdatingLocation also sets updatesRequested, so later reconnects start a burst
            // again.
            Locator.getInstance().startUpdatingLocation();
        } else {
            LogFacade.debug("Failed to add geofences: " + Arrays.toString(geofenceRequestIds));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LogFacade.debug("Location services connected");
        // Runs on every connect, so a reconnect restarts a burst while updatesRequested is still
        // true.
        if (updatesRequested) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogFacade.warning("Connection has failed");
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLocationChanged(Location location) {
        LogFacade.debug("Location has changed: " + location.toString());
        // A fix under 20 m ends the burst early, and the 30 s stop stays scheduled. Android
        // reports 0.0 for a fix that has no accuracy, so such a fix also ends the burst.
        if (location.getAccuracy() < 20.0f) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
        if (statusCode == LocationStatusCodes.SUCCESS) {
            LogFacade.info("Removed geofence");
        } else {
            LogFacade.warning("Failed to remove geofences: " + Arrays.toString(geofenceRequestIds));
        }
    }

    public void removeGeofence(GeoRegion region) {
        List<String> requestIds = new ArrayList<String>();
        // Removes only the fence with the region's id. Other fences from region.geofences stay
        // registered unless they share that id.
        requestIds.add(region.id);

        // The outcome arrives in onRemoveGeofencesByRequestIdsResult.
        locationClient.removeGeofences(requestIds, this);
    }

    /**
     * Convenience function to directly set a mock location
     */
    public void setMockLocation(Location mockLocation) {
        // Ignored while location is deactivated. Otherwise a burst starts so the listener receives
        // the mock fix.
        if ( EngineState.locationActive ) {
            locationClient.setMockMode(true);
            locationClient.setMockLocation(mockLocation);
            startLocationUpdates();
        }
    }

    public void startUpdatingLocation() {
        // The flag is set even when disconnected, so onConnected can act on it later.
        updatesRequested = true;
        if (locationClient.isConnected()) {
            startLocationUpdates();
        }
    }

    public void stopUpdatingLocation() {
        // Clearing the flag also keeps a later onConnected from restarting updates.
        updatesRequested = false;
        if (locationClient.isConnected()) {
            stopLocationUpdates();
        }
    }

}
