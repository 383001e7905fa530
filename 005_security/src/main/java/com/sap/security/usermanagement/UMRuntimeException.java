package com.sap.security.usermanagement;

/**
 * Unchecked error of the user management, optionally wrapping its cause.
 */
public class UMRuntimeException extends RuntimeException {

    public UMRuntimeException() {
        super();
    }

    /**
     * Subclasses such as FeatureNotAvailableException use this message-only form.
     */
    public UMRuntimeException(String message) {
        super(message);
    }

    public UMRuntimeException(Throwable nested) {
        super(nested);
    }

    /**
     * The message comes first for the RuntimeException constructor, the cause second.
     */
    public UMRuntimeException(Throwable nested, String message) {
        super(message, nested);
    }
}
