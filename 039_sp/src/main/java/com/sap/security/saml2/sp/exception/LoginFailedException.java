/*
 * A plain LoginException, apart from the FailedLoginException branch that bad credentials use.
 */
package com.sap.security.saml2.sp.exception;

import javax.security.auth.login.LoginException;

/**
 * Login with SAML 2 failed.
 */
public class LoginFailedException extends LoginException {

    private static final long serialVersionUID = 1L;

    public LoginFailedException(final String message) {
        super(message);
    }

    public LoginFailedException(String message, Throwable cause) {
        // LoginException has no cause constructor, so the cause is attached here right after
        // super.
        super(message);
        super.initCause(cause);
    }
}
