package com.sap.security.core.server.securestorage.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when the storage location of a client could not be opened.
 */
public class StorageLocationOpenException extends SecureStorageException
{
    /**
     * Fixed so that instances serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = 31465817645638L;

    public StorageLocationOpenException( IDMessage message, Throwable cause )
    {
        super( message, cause );
    }
}
