/*
 * A single lazily created holder for the alias and registration flag that the registration
 * handlers write and ApiClient reads.
 */
package com.elnotec.sdk.api;

/**
 * Contains a user alias associated with corresponding registration response.
 */
public final class RegistrationState {
    private static RegistrationState instance = null;

    public String alias;
    /**
     * Package-private, so only classes in this package can set it.
     */
    boolean registered;

    protected RegistrationState() {
        this.registered = false;
        this.alias = null;
    }

    public static RegistrationState getInstance() {
        if (instance == null) {
            instance = new RegistrationState();
        }
        return instance;
    }
}
