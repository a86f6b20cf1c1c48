/*
 * Gives the wall-clock time as fractional seconds since the Unix epoch, keeping milliseconds.
 */
package com.elnotec.system.utils;

public final class TimeUtils {
    public static double currentTimeSeconds() {
        return System.currentTimeMillis() / 1000.0d;
    }
}
