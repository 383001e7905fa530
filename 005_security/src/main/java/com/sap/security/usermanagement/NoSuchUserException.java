package com.sap.security.usermanagement;

/**
 * No user exists with the given ID.
 */
public class NoSuchUserException extends UMException {

    /**
     * Thrown by IUserFactory.getUser, getUsers and deleteUser.
     */
    public NoSuchUserException(String message) {
        super(message);
    }
}
