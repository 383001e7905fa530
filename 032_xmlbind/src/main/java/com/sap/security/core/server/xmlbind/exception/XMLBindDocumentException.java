package com.sap.security.core.server.xmlbind.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Exception thrown when the XML document has not met the criteria defined
 * for the transformation into the Java Object Model.
 */
public class XMLBindDocumentException extends XMLBindException {

    /**
     * Fixed serialization ID; keep it unchanged so serialized instances stay compatible across
     * builds of this class.
     */
    static final long serialVersionUID = -5310338595819258381L;

    /**
     * Constructor
     * @param message The message ID and parameters
     * @param rootCause The exception that has caused this exception (if any)
     */
    public XMLBindDocumentException(IDMessage message, Throwable rootCause) {
        // Passes message and optional cause unchanged to the common XMLBind base class.
        super(message, rootCause);
    }
}
