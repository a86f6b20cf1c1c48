/*
 * Connects the stored beacon regions to the platform region registry and the BLE scanner, and
 * turns enter and exit callbacks into logging and actions. startMonitoring registers the id-only
 * regions and starts scanning. registerBeaconRegions registers the full uuid/major/minor
 * signatures. startRanging points the scanner's range callback at the id-only regions for
 * ten-second windows. The singleton adds itself to ClapisRegistry's beacon listeners when
 * constructed, so getInstance must run before callbacks can reach onEnter and onExit.
 */
package com.elnotec.sdk.regions.beacon;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.beacons.RangingListener;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.system.ble.BleScanner;
import com.elnotec.system.clapis.ClapisRegistry;
import com.elnotec.system.clapis.Region;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.logging.LogFacade;
import com.elnotec.system.regionmonitoring.BeaconRegionListener;

import java.util.ArrayList;
import java.util.List;

public final class BeaconRegionMonitor implements BeaconRegionListener {

    private static BeaconRegionMonitor instance = null;

    /**
     * Holds the last RangingListener. startRanging replaces it whenever it is null or its enabled
     * flag is false.
     */
    private RangingListener rangingTask = null;

    protected BeaconRegionMonitor() {
        ClapisRegistry.getInstance().beaconListeners.add(this);
    }

    public static BeaconRegionMonitor getInstance() {
        if (instance == null) {
            instance = new BeaconRegionMonitor();
        }
        return instance;
    }

    public static void startMonitoring() {
        RegionManager manager = RegionManager.getInstance();
        List<BeaconIdRegion> beaconIdRegions = manager.getBeaconRegions();
        for (BeaconIdRegion beaconRegion : beaconIdRegions) {
            // Registration happens before the Bluetooth check, so the regions stay registered even
            // when scanning cannot start.
            ClapisRegistry.getInstance().register(beaconRegion);
        }
        try {
            // Called for its side effect: constructing the singleton subscribes it to beacon
            // callbacks before scanning begins.
            getInstance();
            BleScanner scanner = BleScanner.getInstance();
            scanner.startScanning(scanner.getRangeCallback());
        } catch (BleNotAvailableException e) {
            LogFacade.warning("Bluetooth is not available, didn't begin monitoring for beacons");
        }
    }

    public static void registerBeaconRegions() {
        RegionManager manager = RegionManager.getInstance();
        List<BeaconRegion> beaconRegions = new ArrayList<BeaconRegion>();
        for (Region region : manager.regions.values()) {
            if (region instanceof BeaconRegion) {
                beaconRegions.add((BeaconRegion) region);
            }
        }
        for (BeaconRegion beaconRegion : beaconRegions) {
            ClapisRegistry.getInstance().register(beaconRegion);
        }
    }

    @Override
    public final void onEnter(com.elnotec.system.clapis.BeaconRegion region) {
        LogFacade.info("Entered region: "+region.id);
        LogManager.getInstance().logEnter(region);
        // Only full-signature regions are matched to a beacon and passed to ActionManager. Id-only
        // regions are logged and recorded but trigger no action.
        if (region instanceof BeaconRegion) {
            Beacon beacon = BeaconRegistry.getInstance().findBeacon((BeaconRegion) region);
            ActionManager.getInstance().onBeaconEntry(beacon);
        }
    }

    @Override
    public final void onExit(com.elnotec.system.clapis.BeaconRegion region) {
        LogFacade.info("Exited region: "+region.id);
        LogManager.getInstance().logExit(region);
        if (region instanceof BeaconRegion) {
            Beacon beacon = BeaconRegistry.getInstance().findBeacon((BeaconRegion) region);
            ActionManager.getInstance().onBeaconExit(beacon);
        }
    }

    public final void startRanging() throws BleNotAvailableException {
        if (rangingTask == null || !rangingTask.enabled) {
            rangingTask = new RangingListener();
            RegionManager regionManager = RegionManager.getInstance();
            if (regionManager.getBeaconRegions().size() == 0) {
                LogFacade.info("No Lumora regions to range, will not begin ranging yet");
                return;
            }
            // Enabled is set only once there is at least one region to range, and that is what
            // makes a later call see a running task and skip.
            rangingTask.enabled = true;
            BleScanner scanner = BleScanner.getInstance();
            scanner.rangingListener = rangingTask;
            for (BeaconIdRegion region : regionManager.getBeaconRegions()) {
                BleScanner.rangeEnabled = true;
                BleScanner.getInstance().getRangeCallback().regionIds.add(region.uuid);
                // Each pass resets the expiry to the current time plus 10 000 ms. For example, a
                // clock reading of 5 000 gives 15 000, so the window is counted from the last
                // region added.
                BleScanner.getInstance().rangeExpiry = System.currentTimeMillis()+(1000*10); // range for 10 secs at a time
            }
        } else {
            LogFacade.info("Ranging task already running, will not begin another");
        }
    }
}
