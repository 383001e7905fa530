package com.sap.security.core.server.securestorage.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when an object could not be read.
 */
public class ObjectRetrievalException extends SecureStorageException
{
    /**
     * Fixed so that instances serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = 2733870704318L;

    public ObjectRetrievalException( IDMessage message, Throwable cause )
    {
        super( message, cause );
    }
}
