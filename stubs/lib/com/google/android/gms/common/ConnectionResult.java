/*
 * Stand-in for Google Play Services (not to be had here): why a connection failed.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** This stand-in offers no resolution activity. */
    public boolean hasResolution() {
        return false;
    }
}
