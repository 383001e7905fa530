/*
 * A LoginException reporting that proxying failed, with a message and optionally the underlying
 * cause.
 */
package com.sap.security.saml2.sp.exception;

import javax.security.auth.login.LoginException;

@SuppressWarnings("serial")
public class ProxyingFailedException extends LoginException {

    private static final long serialVersionUID = 1L;

    public ProxyingFailedException(final String message) {
        super(message);
    }

    public ProxyingFailedException(String message, Throwable cause) {
        super(message);
        // LoginException offers no constructor that takes a cause, so the cause is attached here
        // after construction.
        super.initCause(cause);
    }
}
