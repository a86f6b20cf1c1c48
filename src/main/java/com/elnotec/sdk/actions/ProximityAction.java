/*
 * Fires when a listed beacon is ranged at the proximity named by the action's event. ActionManager
 * builds this class only for far, near and immediate events.
 */
package com.elnotec.sdk.actions;

import java.util.Iterator;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.system.ble.BleProximity;
import com.elnotec.system.logging.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProximityAction extends Action {
	
	private BleProximity proximity;

	public ProximityAction(JSONObject json) throws JSONException {
        super(json);
        final String event = json.getString("event");

        // Event names match without regard to case; any other value maps to UNKNOWN.
        if (event.equalsIgnoreCase("far")) {
            this.proximity = BleProximity.FAR;
        } else if (event.equalsIgnoreCase("near")) {
            this.proximity = BleProximity.NEAR;
        } else if (event.equalsIgnoreCase("immediate")) {
            this.proximity = BleProximity.IMMEDIATE;
        } else {
            this.proximity = BleProximity.UNKNOWN;
        }
    }

	public final boolean shouldFireForBeacon(Beacon beacon) {
        boolean shouldFire = false;

        LogFacade.info("Proximity Action " + message);

        if (isTriggerable()) {

            for (Iterator iterator = beacons.iterator(); iterator.hasNext();) {
                String beaconId = (String) iterator.next();

                if (beaconId.equals(beacon.id)) {
                	LogFacade.info("   matches beacon " + beaconId);

                	// Compares enum identity with the beacon's current ranged proximity.
                	if (proximity == beacon.ranged.getProximity()) {
                		LogFacade.info("   proximity value " + proximity + " matches current proximity " + beacon.ranged.getProximity() + ", should fire");
                    	shouldFire = true;
                	} else {
                		LogFacade.info("   proximity value " + proximity + " doesn't match current proximity " + beacon.ranged.getProximity());
                	}
                    
                    // Returns at the first matching id, so the result depends only on that
                    // beacon's proximity; later list entries are not examined.
                    return shouldFire;
                }

            }

            // Reached with shouldFire false only when no listed id equals the beacon's id.
            if (!shouldFire) {
                LogFacade.info("   doesn't match any beacons");
            }
        }

        return shouldFire;
    }

}
