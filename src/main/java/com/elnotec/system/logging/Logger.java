/*
 * Logging contract with one method per severity; error also carries an exception.
 */
package com.elnotec.system.logging;

public interface Logger {
    void verbose(String message);

    void error(String s, Exception ex);

    void debug(String message);

    void info(String message);

    void warning(String message);
}
