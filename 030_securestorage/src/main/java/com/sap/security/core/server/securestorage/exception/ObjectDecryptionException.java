package com.sap.security.core.server.securestorage.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when an object could not be decrypted or decoded.
 */
public class ObjectDecryptionException extends SecureStorageException
{
    /**
     * Fixed so that instances serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = 4320048535374L;

    public ObjectDecryptionException( IDMessage message, Throwable cause )
    {
        super( message, cause );
    }
}
