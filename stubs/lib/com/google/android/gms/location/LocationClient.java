/*
 * Stand-in for Google Play Services location (not to be had here): a small working replacement
 * that hands on to Android's LocationManager. connect() completes on the main looper, as the real
 * client's callback does; updates come from every provider but the passive one. Geofences are
 * checked against each fix (and each mock fix) here, and each transition is sent through the
 * geofence's PendingIntent with the extras that hasError, getGeofenceTransition and
 * getTriggeringGeofences read.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
    private static final String EXTRA_ERROR = "com.google.android.location.extra.ERROR_CODE";
    private static final String EXTRA_TRANSITION = "com.google.android.location.extra.TRANSITION";
    private static final String EXTRA_FENCES = "com.google.android.location.extra.GEOFENCE_IDS";

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    /** A registered geofence, where it sends its transitions, and whether the last fix was inside. */
    private static final class Fence {
        final Geofence.Circle circle;
        final PendingIntent intent;
        Boolean inside;

        Fence(Geofence.Circle circle, PendingIntent intent) {
            this.circle = circle;
            this.intent = intent;
        }
    }

    private final Context context;
    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();
    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private final android.location.LocationListener fenceWatcher = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            checkGeofences(location);
        }
    };
    private boolean connecting;
    private boolean connected;
    private boolean mockMode;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                // Here connecting always succeeds and connectionFailedListener is never called;
                // Play Services reports a failed connection through that listener.
                connecting = false;
                connected = true;
                connectionCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        for (android.location.LocationListener l : updates.values()) {
            locationManager.removeUpdates(l);
        }
        updates.clear();
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    /** The newest fix any provider has. */
    public Location getLastLocation() {
        // Play Services returns the fused provider's last location; this stub instead takes the
        // newest fix by time across every LocationManager provider, including the passive one.
        checkConnected();
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        return last;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        removeLocationUpdates(listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        updates.put(listener, forward);
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Only the fastest interval and smallest displacement reach LocationManager; the
                // request's interval and priority are ignored, whereas Play Services honours both.
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(),
                        request.getSmallestDisplacement(), forward, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        checkConnected();
        android.location.LocationListener forward = updates.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
            final OnAddGeofencesResultListener listener) {
        checkConnected();
        final String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            Geofence.Circle circle = (Geofence.Circle) geofences.get(i);
            ids[i] = circle.requestId;
            // A repeated request id replaces the earlier fence and resets its inside state, and no
            // limit is placed on the number of fences.
            fences.put(circle.requestId, new Fence(circle, pendingIntent));
        }
        locationManager.removeUpdates(fenceWatcher);
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, fenceWatcher, Looper.getMainLooper());
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
            }
        });
    }

    public void removeGeofences(List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
        checkConnected();
        final String[] ids = geofenceRequestIds.toArray(new String[0]);
        for (String id : ids) {
            fences.remove(id);
        }
        if (fences.isEmpty()) {
            locationManager.removeUpdates(fenceWatcher);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, ids);
            }
        });
    }

    /** Sends ENTER when a fix is inside a fence not known to be inside, EXIT when it leaves one. */
    private void checkGeofences(Location location) {
        for (Fence fence : new ArrayList<>(fences.values())) {
            Geofence.Circle c = fence.circle;
            if (c.expiresAt != Geofence.NEVER_EXPIRE && SystemClock.elapsedRealtime() > c.expiresAt) {
                fences.remove(c.requestId);
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(c.latitude, c.longitude, location.getLatitude(), location.getLongitude(), distance);
            boolean inside = distance[0] <= c.radius;
            boolean changed = inside != Boolean.TRUE.equals(fence.inside);
            fence.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (changed && (c.transitionTypes & transition) != 0) {
                try {
                    fence.intent.send(context, 0, new Intent().putExtra(EXTRA_TRANSITION, transition)
                            .putExtra(EXTRA_FENCES, new String[] {c.requestId}));
                } catch (PendingIntent.CanceledException e) {
                    fences.remove(c.requestId);
                }
            }
        }
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /** The fences carry only their request ids. */
    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        List<Geofence> triggering = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_FENCES);
        for (int i = 0; ids != null && i < ids.length; i++) {
            triggering.add(new Geofence.Builder().setRequestId(ids[i]).build());
        }
        return triggering;
    }

    public void setMockMode(boolean mockMode) {
        checkConnected();
        this.mockMode = mockMode;
    }

    /** Hands the fix to the update listeners and the geofences, as a fix from a provider would be. */
    public void setMockLocation(Location location) {
        checkConnected();
        if (!mockMode) {
            throw new IllegalStateException("Mock mode is off. Call setMockMode(true) first.");
        }
        for (LocationListener listener : new ArrayList<>(updates.keySet())) {
            listener.onLocationChanged(location);
        }
        checkGeofences(location);
    }
}
