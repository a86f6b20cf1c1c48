package com.elnotec.sdk.regions.beacon;

import com.elnotec.sdk.beacons.BeaconKey;

/**
 * Represents a single beacon signature made of uuid, major and minor.
 * Its key serves as the region id.
 */
public final class BeaconRegion extends com.elnotec.system.clapis.BeaconRegion implements BeaconKey {
    private String cachedId;

    public BeaconRegion(String uuid, int major, int minor) {
        super(uuid, major, minor);
        this.id = getKey();
    }

    @Override
    public final String getKey() {
        // The raw string is cached once; upper-casing is reapplied on every call, so the cache
        // holds the original case.
        if(this.cachedId == null) {
            this.cachedId = this.uuid+"_"+this.major+"_"+this.minor;
        }
        return this.cachedId.toUpperCase();
    }
}
