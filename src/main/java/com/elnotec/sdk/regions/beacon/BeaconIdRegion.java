package com.elnotec.sdk.regions.beacon;

/**
 * Beacon region identified only by its id.
 */
public final class BeaconIdRegion extends com.elnotec.system.clapis.BeaconRegion {

    public BeaconIdRegion(String id) {
        super(id);
        this.id = id;
    }

}
