package com.elnotec.system.logging;

import android.util.Log;

import com.rollbar.android.d;
import com.rollbar.android.e;

public final class LogFacade {
    /**
     * Every facade call goes to this single logger tagged "ELNOTEC".
     */
    private static final Logger logger = new AndroidLogger("ELNOTEC");
    /**
     * Gates verbose, debug and info only; warnings and errors are logged even when this is false.
     */
    public static boolean enabled = false;

    public static void verbose(String message) {
        if (enabled)
            logger.verbose(message);
    }

    // Errors are always logged and also reported to Rollbar as critical.
    public static void error(String message, Exception ex) {
        logger.error(message, ex);
        Runnable runnable = new e(ex, "critical", message);
        // Reports run only after the check passes; otherwise a Rollbar log line records the skip
        // instead.
        if (d.a()) {
            try {
                runnable.run();
            } catch (Exception reportException) {
                Log.e("Rollbar", "Exception when interacting with Rollbar", reportException);
            }
        } else {
            Log.e("Rollbar", "Rollbar not initialized with an access token!");
        }
    }

    public static void debug(String message) {
        if (enabled)
            logger.debug(message);
    }

    public static void info(String message) {
        if (enabled)
            logger.info(message);
    }

    public static void warning(String message) {
        logger.warning(message);
    }
}
