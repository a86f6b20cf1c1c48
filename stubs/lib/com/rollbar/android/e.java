/*
 * Stand-in for the error reporter (Rollbar, its obfuscated names kept; not rebuilt here): one
 * report of an exception at a level; running it writes the report to Android's log.
 */
package com.rollbar.android;

import android.util.Log;

public final class e implements Runnable {
    private final Throwable throwable;
    private final String level;
    private final String description;

    public e(Throwable throwable, String level, String description) {
        this.throwable = throwable;
        this.level = level;
        this.description = description;
    }

    @Override
    public void run() {
        Log.e("Rollbar", level + ": " + description, throwable);
    }
}
