package com.sap.security.core.server.xmlbind.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Exception thrown when a wrong XMLBind configuration has been found
 */
public class XMLBindConfigException extends XMLBindException {

    /**
     * Fixed serialization ID; keep it unchanged so serialized instances stay compatible across
     * builds of this class.
     */
    static final long serialVersionUID = -5842394188940126596L;

    /**
     * Constructor
     * @param message The message ID and parameters
     * @param rootCause The exception that has caused this exception (if any)
     */
    public XMLBindConfigException(IDMessage message, Throwable rootCause) {
        // Message and cause go straight to the base class; the cause may be null, as in the
        // broken-inheritance case in ElementDescriptor.
        super(message, rootCause);
    }
}
