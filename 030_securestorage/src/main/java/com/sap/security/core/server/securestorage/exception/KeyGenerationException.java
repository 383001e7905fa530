package com.sap.security.core.server.securestorage.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when a secret key could not be generated or stored.
 */
public class KeyGenerationException extends SecureStorageException
{
    /**
     * Fixed so that instances serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = 1871596923101L;

    public KeyGenerationException( IDMessage message, Throwable cause )
    {
        super( message, cause );
    }
}
