package com.elnotec.system.classes;

/**
 * Tells the host app how a request it made of the engine ended.
 */
public interface ELNOTECStatusCallback {
    void onSuccess(String message);

    /**
     * setAlias passes a message naming the wanted and the current alias.
     */
    void onFailure(String message);
}
