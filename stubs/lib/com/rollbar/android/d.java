/*
 * Stand-in for the error reporter (Rollbar, its obfuscated names kept; not rebuilt here): whether
 * the reporter was initialised. Nothing initialises it, so reports are skipped.
 */
package com.rollbar.android;

public final class d {
    static boolean initialized = false;

    public static boolean a() {
        return initialized;
    }
}
