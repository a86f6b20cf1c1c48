/*
 * Checked exception raised when Bluetooth Low Energy is unavailable, carrying a fixed message.
 */
package com.elnotec.system.exceptions;

public class BleNotAvailableException extends Exception {
    public BleNotAvailableException() {
        super("Ble is not available on this device");
    }
}
