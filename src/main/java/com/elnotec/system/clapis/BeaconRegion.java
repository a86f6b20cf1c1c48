package com.elnotec.system.clapis;

import com.elnotec.system.ble.BleBeacon;

/**
 * Region of the beacons sharing a uuid, or of the one beacon with a uuid, major and minor; major
 * and minor are null for a uuid-only region.
 */
public class BeaconRegion extends Region {
    public String uuid;
    public Integer major;
    public Integer minor;

    public BeaconRegion(String uuid) {
        this.uuid = uuid;
        this.id = uuid;
        this.regionType = RegionType.BEACON;
    }

    public BeaconRegion(String uuid, int major, int minor) {
        this(uuid);
        this.major = major;
        this.minor = minor;
    }

    /**
     * The uuid is compared ignoring case.
     */
    public boolean contains(BleBeacon beacon) {
        // major and minor are unboxed here, so values are compared. A null field matches any
        // beacon.
        return uuid.equalsIgnoreCase(beacon.uuid)
                && (major == null || major == beacon.major)
                && (minor == null || minor == beacon.minor);
    }
}
