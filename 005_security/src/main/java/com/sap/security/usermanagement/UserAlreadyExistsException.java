package com.sap.security.usermanagement;

/**
 * A user with the given ID exists already.
 */
public class UserAlreadyExistsException extends UMException {

    /**
     * Thrown by IUserFactory.newUser when the ID is taken.
     */
    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
