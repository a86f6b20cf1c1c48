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

    public static void verbose(String str) {
        if (enabled)
            logger.verbose(str);
    }

    // Errors are always logged and also reported to Rollbar as critical.
    public static void error(String str, Exception ex) {
        logger.error(str, ex);
        Runnable runnable = new e(ex, "critical", str);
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

    public static void debug(String str) {
        if (enabled)
            logger.debug(str);
    }

    public static void info(String str) {
        if (enabled)
            logger.info(str);
    }

    public static void warning(String str) {
        logger.warning(str);
    }
}
