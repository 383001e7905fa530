package com.sap.security.usermanagement;

/**
 * <code>UMException</code> that wraps the exception that caused it.
 */
public class UMNestedException extends UMException {

    public UMNestedException(Throwable nested) {
        // With no message given, the cause's toString() becomes the message. A null cause gives a
        // null message.
        super(nested == null ? null : nested.toString());
        initCause(nested);
    }

    public UMNestedException(Throwable nested, String message) {
        super(message);
        initCause(nested);
    }
}
