package com.sap.security.usermanagement;

/**
 * Checked error of the user management: base class of the user management exceptions.
 */
public class UMException extends Exception {

    public UMException() {
        super();
    }

    /**
     * A checked exception carrying only a message; UMNestedException also keeps the cause.
     */
    public UMException(String message) {
        super(message);
    }
}
