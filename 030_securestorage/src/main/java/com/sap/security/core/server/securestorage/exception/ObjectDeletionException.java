package com.sap.security.core.server.securestorage.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when an object could not be deleted.
 */
public class ObjectDeletionException extends SecureStorageException
{
    /**
     * Fixed so that instances serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = 20623101178210L;

    public ObjectDeletionException( IDMessage message, Throwable cause )
    {
        super( message, cause );
    }
}
