package com.sap.security.usermanagement;

/**
 * The credentials given do not authenticate a user.
 */
public class AuthenticationFailedException extends UMException {

    /**
     * Checked. UserLockedException extends it, so catching this also catches locked users.
     */
    public AuthenticationFailedException(String message) {
        super(message);
    }
}
