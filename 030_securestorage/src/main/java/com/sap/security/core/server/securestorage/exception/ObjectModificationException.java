package com.sap.security.core.server.securestorage.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when an object could not be changed, or changes could not be committed.
 */
public class ObjectModificationException extends SecureStorageException
{
    /**
     * Fixed so that instances serialized earlier can still be read back in.
     */
    private static final long serialVersionUID = 4767189790350L;

    public ObjectModificationException( IDMessage message, Throwable cause )
    {
        super( message, cause );
    }
}
