/*
 * Registers and unregisters the stored geo regions with the platform registry and the location
 * service, and forwards geofence enter and exit events to logging and the action manager. The
 * singleton subscribes to ClapisRegistry's geo listeners when constructed, so getInstance must run
 * before any events arrive. registerGeoRegions does not call getInstance itself.
 */
package com.elnotec.sdk.regions.geo;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.beacons.RangingListener;
import com.elnotec.sdk.location.Locator;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.clapis.ClapisRegistry;
import com.elnotec.system.logging.LogFacade;
import com.elnotec.system.regionmonitoring.GeoRegionListener;

public final class GeoRegionMonitor implements GeoRegionListener {

    private RangingListener scanTask = null;

    private static GeoRegionMonitor instance = null;

    protected GeoRegionMonitor() {
        ClapisRegistry.getInstance().geoListeners.add(this);
    }

    public static GeoRegionMonitor getInstance() {
        if (instance == null) {
            instance = new GeoRegionMonitor();
        }
        return instance;
    }

    public static void registerGeoRegions() {
        RegionManager manager = RegionManager.getInstance();
        for (GeoRegion geoRegion : manager.getGeoRegions()) {
            ClapisRegistry.getInstance().register(geoRegion);
        }
    }

    public static void unregisterGeoRegions() {
        // unregister geofences, remove from registry
        RegionManager manager = RegionManager.getInstance();
        for (GeoRegion geoRegion : manager.getGeoRegions()) {
            // Removes the region from the registry map and its geofence from Locator.
            // RegionManager still holds the region, so a later registerGeoRegions adds it back.
            ClapisRegistry.getInstance().regions.remove(geoRegion.id);
            if (geoRegion instanceof GeoRegion) {
                Locator.getInstance().removeGeofence(geoRegion);
            }
        }
    }

    @Override
    public final void onEnter(GeoRegion region) {
        // locationActive starts at the static default of false, so events are dropped until
        // setEngineOptions or loadEngineOptions turns it on.
        if(!EngineState.locationActive) {
            LogFacade.debug("Entered region "+region.id+" but location deactivated, ignoring");
            return;
        }
        LogFacade.info("Entered region: "+region.id);
        LogManager.getInstance().logEnter(region);
        ActionManager.getInstance().onGeoEntry(region);
    }

    @Override
    public final void onExit(GeoRegion region) {
        if(!EngineState.locationActive) {
            LogFacade.debug("Exited region "+region.id+" but location deactivated, ignoring");
            return;
        }
        LogFacade.info("Exited region: "+region.id);
        LogManager.getInstance().logExit(region);
        ActionManager.getInstance().onGeoExit(region);
    }
}
