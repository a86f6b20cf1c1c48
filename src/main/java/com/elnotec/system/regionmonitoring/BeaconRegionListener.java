/*
 * Callback contract invoked when a beacon region is entered or exited.
 */
package com.elnotec.system.regionmonitoring;

import com.elnotec.system.clapis.BeaconRegion;

public interface BeaconRegionListener {
    void onEnter(BeaconRegion beaconRegion);

    void onExit(BeaconRegion beaconRegion);
}
