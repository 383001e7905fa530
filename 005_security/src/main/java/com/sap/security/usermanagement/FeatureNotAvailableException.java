package com.sap.security.usermanagement;

/**
 * The called operation is not offered by this implementation of the user management.
 */
public class FeatureNotAvailableException extends UMRuntimeException {

    /**
     * Unchecked, so any interface method may throw it without declaring it.
     */
    public FeatureNotAvailableException(String message) {
        super(message);
    }
}
