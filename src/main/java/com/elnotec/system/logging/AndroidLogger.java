package com.elnotec.system.logging;

import android.util.Log;

/**
 * Writes every level straight to Android's log under one fixed tag.
 */
public final class AndroidLogger implements Logger {

    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public final void verbose(String str) {
        Log.v(this.tag, str);
    }

    @Override
    public final void error(String str, Exception ex) {
        // The exception's stack trace is appended to the message.
        Log.e(this.tag, str, ex);
    }

    @Override
    public final void debug(String str) {
        Log.d(this.tag, str);
    }

    @Override
    public final void info(String str) {
        Log.i(this.tag, str);
    }

    @Override
    public final void warning(String str) {
        Log.w(this.tag, str);
    }
}
