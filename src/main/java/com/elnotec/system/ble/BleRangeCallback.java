package com.elnotec.system.ble;

import java.util.Collection;

/**
 * Gets each batch of ranged beacons (BleBeacon); updateApis is set when a region was entered.
 */
public interface BleRangeCallback {
    /**
     * BleScanner calls this on the main thread with a fresh list, never an empty one.
     */
    void onBeaconsRanged(Collection beacons, boolean updateApis);
}
