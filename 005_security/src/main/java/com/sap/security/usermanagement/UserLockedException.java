package com.sap.security.usermanagement;

/**
 * The user could not log on because the account is locked.
 */
public class UserLockedException extends AuthenticationFailedException {

    /**
     * A subclass of AuthenticationFailedException, so callers can treat a lock as a failed logon.
     */
    public UserLockedException(String message) {
        super(message);
    }
}
