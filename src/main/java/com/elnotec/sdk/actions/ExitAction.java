/*
 * Exit action: for a beacon it fires only when the reported beacon is in the action's list, no
 * listed beacon's region is currently inside according to ClapisRegistry, and at least one listed
 * beacon's region has been inside before. Geofence exits match by id alone. As with entry actions,
 * firing clears active, so each instance fires at most once.
 */
package com.elnotec.sdk.actions;

import java.util.Iterator;

import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.regions.geo.GeoRegion;
import com.elnotec.system.clapis.ClapisRegistry;
import com.elnotec.system.clapis.ClapisState;
import com.elnotec.system.clapis.Region;
import com.elnotec.system.logging.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExitAction extends Action {

    public ExitAction(JSONObject json) throws JSONException {
        super(json);
    }

    public final boolean shouldFireForBeacon(Beacon beacon) {
        boolean shouldFire = false;

        LogFacade.info("Exit Action " + message);

        if (isTriggerable()) {

        	boolean beaconMatch = false;
        	// Starts true; with an empty beacon list beaconMatch stays false, so nothing fires
        	// anyway.
        	boolean outsideAllRegions = true;
            boolean hasBeenInside = false;
            
        	for (Iterator iterator = beacons.iterator(); iterator.hasNext(); ) {
        		
                String beaconId = (String) iterator.next();

        		// The match flag is set before the registry lookup, so a listed id still matches
        		// even if the registry no longer knows it.
        		if (beaconId.equals(beacon.id)) {
        			LogFacade.info("   matches beacon " + beaconId);
        			beaconMatch = true;
        		}
        		
        		// An id not (or no longer) in the registry has no region, so it counts as
        		// outside and never inside.
        		Beacon matchedBeacon = BeaconRegistry.getInstance().findBeaconById(beaconId);
        		if (matchedBeacon == null) {
        			continue;
        		}
        		
        		// check whether currently inside the region of the matched beacon
        		boolean inRegion;
        		Region region = ClapisRegistry.getInstance().regions.get(matchedBeacon.ranged.getRegionId());
        		if (region == null) {
        			inRegion = false;
        		} else {
        			inRegion = region.state == ClapisState.INSIDE;
        		}

        		// Any listed beacon whose region is inside blocks firing and ends the scan. For
        		// example, take list A and B with A reported: if A's region is outside with
        		// wasInside set and B is unregistered, match, outside and been-inside are all
        		// true, so the action fires. If B's region were inside, the loop would break and
        		// nothing would fire.
        		if (inRegion) {
        			LogFacade.info("   inside region " + matchedBeacon.ranged.getRegionId() + " that matches exit action " + message);
        			outsideAllRegions = false;
        			break;
        		} else {
        			outsideAllRegions = true;
        		}

        		// at least one of the beacons associated with this action has to have been in a region before
                Region region2 = ClapisRegistry.getInstance().regions.get(matchedBeacon.ranged.getRegionId());
                // A region absent from the registry counts as never having been inside.
                boolean haveBeenInRegion = region2 == null ? false : region2.wasInside;

                if (haveBeenInRegion) {
                	LogFacade.info("   have been inside region " + matchedBeacon.ranged.getRegionId() + " that matches exit action " + message);
                	hasBeenInside = true;
                }

            }

            LogFacade.info("   beacon match: " + beaconMatch + " outside all regions: " + outsideAllRegions + " have been inside matching: " + hasBeenInside);
            if (beaconMatch && outsideAllRegions && hasBeenInside) {
                shouldFire = true;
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
    	active = false;
    }

}
