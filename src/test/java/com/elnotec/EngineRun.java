/*
 * Sets up each engine test within one JVM. reset() clears the static state of the engine's
 * singleton classes and seeds Bluetooth, the device id preference and a GPS fix, and vendor() does
 * that reset and then starts a VendorStandIn serving APP with AREA as its beacon region. start()
 * then launches ELNOTECService through Robolectric with the extras a host app passes, and
 * moveTo(), advertise() and advance() drive location, LE scans and the main looper's clock. Calls
 * that post to the main thread idle the main looper before returning, but work on other threads
 * still has to be polled for.
 */
package com.elnotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.api.ApiClient;
import com.elnotec.sdk.api.RegistrationState;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.location.Locator;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRegionMonitor;
import com.elnotec.sdk.regions.geo.GeoRegionMonitor;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.standin.VendorStandIn;
import com.elnotec.system.ble.BleScanner;
import com.elnotec.system.clapis.ClapisRegistry;
import com.elnotec.system.openudid.DeviceIdProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.UUID;

/**
 * Test helper: the engine as a new process has it (its singletons cleared), Bluetooth on, a GPS
 * fix known, a fresh vendor stand-in holding the application's beacon region; the engine started
 * as the README shows, and advertisements and fixes fed through Robolectric's shadows.
 */
public final class EngineRun {
    public static final String APP = "evrelor-beacons";
    /**
     * Device id that reset() writes into the openudid preferences; tests expect it back as
     * EngineState.deviceId and in uploaded payloads.
     */
    public static final String DEVICE = "device-1";
    /**
     * Proximity UUID of the application's beacon region; the tests advertise it with major 1 and a
     * minor for each beacon.
     */
    public static final String AREA = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /**
     * Classes whose static fields reset() clears; LocalBroadcastManager is among them, so its
     * getInstance() builds a fresh manager with no receivers left over from an earlier test.
     */
    private static final Class<?>[] STATICS = {ELNOTECService.class, ActionManager.class, ApiClient.class,
        RegistrationState.class, BeaconRegistry.class, Locator.class, LogManager.class, RegionManager.class,
        BeaconRegionMonitor.class, GeoRegionMonitor.class, EngineState.class, ClapisRegistry.class,
        BleScanner.class, DeviceIdProvider.class, LocalBroadcastManager.class};

    private EngineRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Touches only static, non-final fields, and any field named mLock keeps its value; references
     * become null.
     */
    public static void reset() throws Exception {
        for (Class<?> c : STATICS) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getName().equals("mLock")) {
                    f.setAccessible(true);
                    // For a primitive type, a one-element array of that type holds its default, so
                    // Array.get yields a boxed 0, 0.0 or false that Field.set unboxes into the
                    // field; an int counter returns to 0 and a boolean flag to false.
                    f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
                }
            }
        }
        // Preconditions seeded after the clearing: Bluetooth enabled, the device id stored, and
        // GPS enabled with a last known fix at 52.0, 13.0, which tests use as the starting
        // position and expect in nearby requests.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app().getSharedPreferences("openudid_prefs", 0).edit().putString("openudid", DEVICE).commit();
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.0, 13.0));
    }

    public static VendorStandIn vendor() throws Exception {
        reset();
        VendorStandIn vendor = VendorStandIn.start();
        vendor.app(APP).beaconRegions.add(AREA);
        return vendor;
    }

    /** Starts the engine as a host app does (README), and lets location connect. */
    public static ServiceController<ELNOTECService> start(HashMap<String, Boolean> options) {
        // The extras carry the options map (null means none), the notification icon and the
        // default activity class name; EngineStartTest checks that these come back on a later
        // start without extras.
        Intent intent = new Intent(app(), ELNOTECService.class)
                .putExtra(ELNOTECService.EXTRA_ENGINE_OPTIONS, options)
                .putExtra(ELNOTECService.EXTRA_NOTIFICATION_RESOURCE, android.R.drawable.ic_dialog_info)
                .putExtra(ELNOTECService.EXTRA_DEFAULT_ACTIVITY, "com.evrelor.LoginActivity");
        // create() and then startCommand with flags 0 and start id 1 run the lifecycle as the
        // system would; idling afterwards runs what those callbacks posted to the main thread.
        ServiceController<ELNOTECService> service = Robolectric.buildService(ELNOTECService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    public static LocationManager locations() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Used both as the seeded last known location and for simulated updates.
     */
    public static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    public static void moveTo(double lat, double lng) {
        // The fix goes to the location listeners the engine registered; idling delivers what they
        // post, so transitions are handled before this returns.
        shadowOf(locations()).simulateLocation(fix(lat, lng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An iBeacon advertisement (measured power -59 dBm at 1 m) to every LE scan callback. */
    public static void advertise(String uuid, int major, int minor, int rssi) {
        UUID u = UUID.fromString(uuid);
        // The 30 bytes are a 9-byte fixed prefix, the UUID's 16 bytes (most significant half
        // first), major and minor at 2 bytes each, and one measured-power byte; ByteBuffer writes
        // big-endian and keeps only the low 16 bits of major and minor.
        byte[] record = ByteBuffer.allocate(30).put(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every registered scan callback gets the same record from one fixed device address; with
        // none registered the advertisement is lost, which is why tests wait for
        // BleScanner.rangeEnabled first.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(int seconds) {
        // Moves the main looper's clock forward and runs each task that falls due, such as ranging
        // cycles and exit timers; background threads do not see this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
