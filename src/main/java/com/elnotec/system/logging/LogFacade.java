package com.elnotec.system.logging;

import com.rollbar.android.Rollbar;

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

    // Errors are always logged and also reported to Rollbar as critical; Rollbar, never initialised
    // here, logs that it skips the report.
    public static void error(String message, Exception ex) {
        logger.error(message, ex);
        Rollbar.reportException(ex, "critical", message);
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
