/*
 * Fires when a listed beacon or geofence is entered and isTriggerable allows it. Matching is by id
 * only, and because updateMuteTime also clears active, each instance fires at most once.
 */
package com.elnotec.sdk.actions;

import java.util.Iterator;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.regions.geo.GeoRegion;
import com.elnotec.system.logging.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntryAction extends Action {

    public EntryAction(JSONObject json) throws JSONException {
        super(json);
    }

    public final boolean shouldFireForBeacon(Beacon beacon) {
        boolean shouldFire = false;

        LogFacade.info("Entry Action " + message);

        if (isTriggerable()) {

            for (Iterator iterator = beacons.iterator(); iterator.hasNext();) {
                String beaconId = (String) iterator.next();

                // Stops at the first id equal to the beacon's id; isTriggerable has already logged
                // its own reasons before this point.
                if (beaconId.equals(beacon.id)) {
                    LogFacade.info("   matches beacon " + beaconId);
                    shouldFire = true;
                    break;
                }

            }

            if (!shouldFire) {
                LogFacade.info("   doesn't match any beacons");
            }
        }

        return shouldFire;
    }
    
    public final boolean shouldFireForGeofence(GeoRegion geoRegion) {
    	boolean shouldFire = false;

        if (isTriggerable()) {

            if (geofences.contains(geoRegion.id)) {
               LogFacade.info("   matches georegion " + geoRegion.id + " should fire");
               shouldFire = true;
            } else {
                LogFacade.info("   doesn't match any georegions");
            }
        }
        
        return shouldFire;
    }

    @Override
    public final void updateMuteTime() {
    	super.updateMuteTime();
    	// Clearing active after muting makes later isTriggerable calls on this instance return
    	// false.
    	active = false;
    }

}
