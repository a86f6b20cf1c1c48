package com.evrelor;

/**
 * What the Android build would generate; only DEBUG is read.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
