package com.elnotec.system.ble;

/**
 * A beacon's proximity, from its estimated distance. The ordinal is uploaded in the logs.
 */
public enum BleProximity {
    /**
     * Keep this order, since the uploaded ordinals depend on it and UNKNOWN is 0.
     */
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR
}
