/*
 * Turns LE advertisements into region enter and exit events and into batches of ranged beacons.
 * onLeScan only parses the record and posts seen to a main-looper handler. As a result batch,
 * lastSeen and entered are touched only on the main thread, the same thread as tick, which
 * startScanning schedules and which reposts itself every SCAN_PERIOD until stopScanning removes
 * it. Entering is decided per sighting and leaving per tick. rangeEnabled and
 * RangeCallback.regionIds are set from outside, and the regions come from ClapisRegistry.
 */
package com.elnotec.system.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.elnotec.system.clapis.BeaconRegion;
import com.elnotec.system.clapis.ClapisRegistry;
import com.elnotec.system.clapis.ClapisState;
import com.elnotec.system.clapis.Region;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.logging.LogFacade;
import com.elnotec.system.regionmonitoring.BeaconRegionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Singleton LE scanner. Each advertisement is handled on the main thread: the beacon regions in
 * ClapisRegistry that hold it are entered, and while ranging is on and not expired a beacon of
 * one of the ranged uuids joins the batch handed to rangingListener once a second (with
 * updateApis when a uuid region was entered). A region not seen for EXIT_AFTER ms is left.
 */
public final class BleScanner {

    /**
     * tick runs every SCAN_PERIOD ms, and EXIT_AFTER is measured on the elapsed-realtime clock, so
     * wall-clock changes cause no exits.
     */
    public static final long SCAN_PERIOD = 1000;
    public static final long EXIT_AFTER = 10000;

    private static BleScanner instance = null;

    /**
     * Static and set from outside; when false, sightings still enter regions but never join a
     * batch.
     */
    public static boolean rangeEnabled = false;
    /** Epoch ms after which ranging stops until a region is entered again. */
    public long rangeExpiry;
    /**
     * While it is null, tick neither delivers nor clears, so the batch keeps growing with the
     * latest reading per beacon.
     */
    public BleRangeCallback rangingListener;

    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RangeCallback rangeCallback = new RangeCallback();
    /**
     * Keyed by getRegionId, so a beacon heard several times in one period keeps only its latest
     * reading, in the order it was first heard.
     */
    private final Map<String, BleBeacon> batch = new LinkedHashMap<String, BleBeacon>();
    private final Map<String, Long> lastSeen = new HashMap<String, Long>();
    /**
     * Set by seen when a uuid region is entered, then handed over and cleared by tick with the
     * next non-empty batch.
     */
    private boolean entered;
    /**
     * The callback of the running scan, or null; the scan is stopped with this same callback.
     */
    private BluetoothAdapter.LeScanCallback scanning;

    private BleScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * With no default adapter every call throws again; once built, the instance is kept.
     */
    public static BleScanner getInstance() throws BleNotAvailableException {
        if (instance == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new BleNotAvailableException();
            }
            instance = new BleScanner(adapter);
        }
        return instance;
    }

    public RangeCallback getRangeCallback() {
        return rangeCallback;
    }

    public void startScanning(BluetoothAdapter.LeScanCallback callback) {
        // A second start is ignored, even one with a different callback.
        if (scanning != null) {
            return;
        }
        // A failed start leaves scanning null and schedules no tick, so a later call can try
        // again.
        if (!adapter.startLeScan(callback)) {
            LogFacade.warning("Couldn't start the LE scan, is Bluetooth on?");
            return;
        }
        scanning = callback;
        handler.postDelayed(tick, SCAN_PERIOD);
    }

    public void stopScanning() {
        if (scanning != null) {
            adapter.stopLeScan(scanning);
            scanning = null;
        }
        // The tick is removed even when no scan ran, so a pending tick can't keep rescheduling
        // itself.
        handler.removeCallbacks(tick);
    }

    private void seen(BleBeacon beacon) {
        // The loop runs over a copy, so a listener that changes the registry while being told
        // can't break it.
        for (Region region : new ArrayList<Region>(ClapisRegistry.getInstance().regions.values())) {
            if (region instanceof BeaconRegion && ((BeaconRegion) region).contains(beacon)) {
                // Refreshed on every sighting, even when the region is already inside, which is
                // what keeps tick from exiting it.
                lastSeen.put(region.id, SystemClock.elapsedRealtime());
                // Example: a region in state UNKNOWN or OUTSIDE becomes INSIDE and its listeners
                // are told once; later sightings only refresh lastSeen.
                if (region.state != ClapisState.INSIDE) {
                    region.state = ClapisState.INSIDE;
                    region.wasInside = true;
                    // entering an area (a uuid region) asks what is nearby; its beacons' own regions don't
                    entered |= ((BeaconRegion) region).major == null;
                    rangeExpiry = System.currentTimeMillis() + 10000; // range for 10 secs from each entry
                    for (BeaconRegionListener listener : new ArrayList<BeaconRegionListener>(ClapisRegistry.getInstance().beaconListeners)) {
                        listener.onEnter((BeaconRegion) region);
                    }
                }
            }
        }
        // Example: an entry at time t lets beacons whose uuid is in regionIds join batches until
        // t+10000; after that, sightings join again only after another entry.
        if (rangeEnabled && System.currentTimeMillis() < rangeExpiry && rangeCallback.ranges(beacon)) {
            batch.put(beacon.getRegionId(), beacon);
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // An empty batch makes no call and leaves entered set, so the flag rides on the next
            // batch that is delivered.
            if (!batch.isEmpty() && rangingListener != null) {
                // Copied before clearing, because the listener keeps the list it is given.
                ArrayList<BleBeacon> beacons = new ArrayList<BleBeacon>(batch.values());
                boolean updateApis = entered;
                batch.clear();
                entered = false;
                rangingListener.onBeaconsRanged(beacons, updateApis);
            }
            for (Region region : new ArrayList<Region>(ClapisRegistry.getInstance().regions.values())) {
                Long seenAt = lastSeen.get(region.id);
                // Example: last seen at 5000 ms elapsed, the region exits at the first tick after
                // 15000 ms; a region INSIDE that this scanner never saw exits at once, and
                // wasInside stays true.
                if (region instanceof BeaconRegion && region.state == ClapisState.INSIDE
                        && (seenAt == null || SystemClock.elapsedRealtime() - seenAt > EXIT_AFTER)) {
                    region.state = ClapisState.OUTSIDE;
                    for (BeaconRegionListener listener : new ArrayList<BeaconRegionListener>(ClapisRegistry.getInstance().beaconListeners)) {
                        listener.onExit((BeaconRegion) region);
                    }
                }
            }
            // Reposted on every run, so only stopScanning ends the loop.
            handler.postDelayed(this, SCAN_PERIOD);
        }
    };

    /**
     * Turns advertisements into beacons; regionIds holds the uuids ranged.
     */
    public final class RangeCallback implements BluetoothAdapter.LeScanCallback {
        public final Set<String> regionIds = new HashSet<String>();

        boolean ranges(BleBeacon beacon) {
            for (String uuid : regionIds) {
                // The uuid is compared ignoring case, the same way BeaconRegion.contains compares
                // it.
                if (uuid.equalsIgnoreCase(beacon.uuid)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Parsing happens in the scan callback itself; any advertisement that is not an
            // iBeacon gives null and is dropped.
            final BleBeacon beacon = BleBeacon.fromScanRecord(scanRecord, rssi);
            if (beacon != null) {
                // seen is posted to the main thread so that it never runs alongside tick.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        seen(beacon);
                    }
                });
            }
        }
    }
}
