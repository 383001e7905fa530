package com.sap.security.core.server.securestorage.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when an object could not be stored.
 */
public class ObjectStorageException extends SecureStorageException
{
    /**
     * Fixed so that instances serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = 18629381631460L;

    public ObjectStorageException( IDMessage message, Throwable cause )
    {
        super( message, cause );
    }
}
