/*
 * Implements Logger by forwarding each level to android.util.Log under one tag fixed at
 * construction; error also passes the exception, so its stack trace is logged.
 */
package com.elnotec.system.logging;

import android.util.Log;

public final class AndroidLogger implements Logger {

    /**
     * Tag shared by every log call made through this instance.
     */
    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public final void verbose(String message) {
        Log.v(this.tag, message);
    }

    @Override
    public final void error(String message, Exception ex) {
        Log.e(this.tag, message, ex);
    }

    @Override
    public final void debug(String message) {
        Log.d(this.tag, message);
    }

    @Override
    public final void info(String message) {
        Log.i(this.tag, message);
    }

    @Override
    public final void warning(String message) {
        Log.w(this.tag, message);
    }
}
