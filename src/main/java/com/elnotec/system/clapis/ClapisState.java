package com.elnotec.system.clapis;

/**
 * Whether the device is in a region; UNKNOWN until the region is first seen.
 */
public enum ClapisState {
    /**
     * BleScanner's exit check acts only on INSIDE, so an UNKNOWN region never gets onExit.
     */
    UNKNOWN,
    INSIDE,
    OUTSIDE
}
