package com.sap.security.saml2.sp.exception;

import javax.security.auth.login.LoginException;

/**
 * The subject NameID could not be mapped to a user.
 */
public class NameIdMappingFailedException extends LoginException {

    private static final long serialVersionUID = 1L;

    public NameIdMappingFailedException(final String message) {
        super(message);
    }

    public NameIdMappingFailedException(String message, Throwable cause) {
        // LoginException takes no cause in its constructor, so initCause sets it once.
        super(message);
        super.initCause(cause);
    }
}
