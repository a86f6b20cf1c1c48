/*
 * Records an enter or exit event for a Region with its creation time. Serialization writes the
 * region's id and type, and adds uuid, major and minor when the region is a BeaconRegion.
 */
package com.elnotec.sdk.logging;

import com.elnotec.system.clapis.BeaconRegion;
import com.elnotec.system.clapis.Region;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Region event log
 */
public final class RegionLog extends BaseLog {
    private Region region;

    public RegionLog(String type, Region region) {
        super(type);
        this.region = region;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", this.type);
        json.put("ts", this.timestamp);
        // region must be non-null, or toJson throws NullPointerException here.
        json.put("identifier", this.region.id);
        json.put("region_type", this.region.regionType);

        // Extra clauses for beacon regions
        if (this.region instanceof BeaconRegion) {
            json.put("uuid", ((BeaconRegion) this.region).uuid);
            // putOpt leaves major and minor out when they are null.
            json.putOpt("major", ((BeaconRegion) this.region).major);
            json.putOpt("minor", ((BeaconRegion) this.region).minor);
        }

        return json;
    }
}
