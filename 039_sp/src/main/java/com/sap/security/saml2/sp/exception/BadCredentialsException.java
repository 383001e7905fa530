/*
 * A FailedLoginException, so callers that catch login failures in general also catch it.
 */
package com.sap.security.saml2.sp.exception;

import javax.security.auth.login.FailedLoginException;

/**
 * The SAML 2 message or assertion presented is not valid.
 */
public class BadCredentialsException extends FailedLoginException {

    private static final long serialVersionUID = 1L;

    public BadCredentialsException(final String message) {
        super(message);
    }

    public BadCredentialsException(String message, Throwable cause) {
        // FailedLoginException takes only a message, so the cause is attached afterwards;
        // initCause accepts a single call.
        super(message);
        super.initCause(cause);
    }
}
