package com.sap.security.usermanagement;

/**
 * The given user ID is not valid (for example too long).
 */
public class InvalidIDException extends UMException {

    /**
     * Checked, like every UMException.
     */
    public InvalidIDException(String message) {
        super(message);
    }
}
