/*
 * A string key by which beacon sightings and registered beacons are matched and grouped.
 */
package com.elnotec.sdk.beacons;

public interface BeaconKey {

    public String getKey();
}
