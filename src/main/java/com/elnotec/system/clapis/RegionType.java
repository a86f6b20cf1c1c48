package com.elnotec.system.clapis;

/**
 * What a region is drawn around: beacons or a geographic circle.
 */
public enum RegionType {
    /**
     * BeaconRegion's constructors always set BEACON.
     */
    BEACON,
    GEO
}
