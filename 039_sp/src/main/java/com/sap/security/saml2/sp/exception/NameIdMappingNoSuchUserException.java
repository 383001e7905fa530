/*
 * Narrows NameIdMappingFailedException, so a handler can single out a missing user or catch both
 * through the parent type.
 */
package com.sap.security.saml2.sp.exception;

/**
 * No user is mapped to the subject NameID.
 */
public class NameIdMappingNoSuchUserException extends NameIdMappingFailedException {

    private static final long serialVersionUID = 1L;

    public NameIdMappingNoSuchUserException(final String message) {
        super(message);
    }

    public NameIdMappingNoSuchUserException(String message, Throwable cause) {
        // The parent constructor attaches the cause with initCause.
        super(message, cause);
    }
}
