package com.sap.security.core.server.xmlbind.exception;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * Common base class for all exceptions associated with XMLBind
 */
public abstract class XMLBindException extends IDException {

    /**
     * Fixed serialization ID shared by all subclasses' base state; changing it breaks
     * deserialization of stored instances.
     */
    static final long serialVersionUID = 6352481736398622283L;

    /**
     * Constructor
     * @param message The exception message including the message ID and parameters
     *                (if any)
     * @param rootCause The exception that caused the throwing of this exception (if any)
     */
    public XMLBindException(IDMessage message, Throwable rootCause) {
        // Abstract, so only the concrete config and document exceptions are thrown; the cause may
        // be null.
        super(message, rootCause);
    }

}
