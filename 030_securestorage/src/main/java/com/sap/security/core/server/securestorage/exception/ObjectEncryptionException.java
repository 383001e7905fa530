package com.sap.security.core.server.securestorage.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when an object could not be encrypted or encoded.
 */
public class ObjectEncryptionException extends SecureStorageException
{
    /**
     * Fixed so that instances serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = 1168478479980L;

    public ObjectEncryptionException( IDMessage message, Throwable cause )
    {
        super( message, cause );
    }
}
