package com.sap.engine.services.wssec.srt.protocols;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when a consumer protocol operation is not available for the kind of proxy used.
 */
public class OperationNotSupportedException extends IDException {

    /**
     * Takes an IDMessage rather than plain text, like the other IDException errors.
     */
    public OperationNotSupportedException(IDMessage message, Throwable cause) {
        super(message, cause);
    }
}
