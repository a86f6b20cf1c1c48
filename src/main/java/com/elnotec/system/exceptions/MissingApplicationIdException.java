package com.elnotec.system.exceptions;

/**
 * Checked exception carrying a fixed message when no application id is stored or declared.
 */
public class MissingApplicationIdException extends Exception {
    /**
     * ELNOTECService stops itself when EngineState.getInstance throws this.
     */
    public MissingApplicationIdException() {
        super("No ELNOTEC_APPLICATION_ID found");
    }
}
