package com.sap.security.core.server.securestorage.exception;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * Base of the exceptions of the secure storage: a message and the exception it arose from.
 */
public class SecureStorageException extends IDException
{
    /**
     * Fixed so that instances serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = -1861187395620347812L;

    public SecureStorageException( IDMessage message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * The exception this one arose from (null if none).
     */
    public Throwable getNestedException()
    {
        // Same value as getCause(): the cause passed to the constructor.
        return getCause();
    }
}
