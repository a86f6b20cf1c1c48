/*
 * One sighting span of a beacon: its proximity from the ranged beacon, a count starting at 1, and
 * start and last-seen times both set to construction time in seconds.
 */
package com.elnotec.sdk.logging;

import com.elnotec.sdk.beacons.RangedBeacon;
import com.elnotec.system.ble.BleProximity;
import com.elnotec.system.utils.TimeUtils;

/**
 * Individual beacon sighting log
 */
public final class BeaconSighting {
    public BleProximity proximity;
    public int count;
    public double lastSeen;
    double startTime;
    int status;

    public BeaconSighting(RangedBeacon beacon) {
        // Serialized as "t" by BeaconLog.toJson; every new sighting starts with this value.
        this.status = 4;
        this.proximity = beacon.getProximity();
        this.count = 1;
        this.startTime = TimeUtils.currentTimeSeconds();
        this.lastSeen = TimeUtils.currentTimeSeconds();
    }
}
