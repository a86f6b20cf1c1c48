package com.elnotec.system.logging;

/**
 * Logging sink with one method per level; only error takes an exception.
 */
public interface Logger {
    void verbose(String s);

    void error(String s, Exception ex);

    void debug(String s);

    void info(String s);

    void warning(String s);
}
