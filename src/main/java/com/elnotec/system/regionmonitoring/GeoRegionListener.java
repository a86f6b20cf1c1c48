/*
 * Callback contract invoked when a geographic region is entered or exited.
 */
package com.elnotec.system.regionmonitoring;

import com.elnotec.sdk.regions.geo.GeoRegion;

public interface GeoRegionListener {
    void onEnter(GeoRegion geoRegion);

    void onExit(GeoRegion geoRegion);
}
