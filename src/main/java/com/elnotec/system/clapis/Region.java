package com.elnotec.system.clapis;

/**
 * A monitored region, registered in ClapisRegistry under its id; state and wasInside follow the
 * device entering and leaving it.
 */
public class Region {
    public String id;
    public RegionType regionType;
    public ClapisState state = ClapisState.UNKNOWN;
    /**
     * BleScanner sets this on each entry and never clears it.
     */
    public boolean wasInside = false;
}
