package com.sap.security.core.server.securestorage.remote;

import com.sap.security.core.server.securestorage.exception.SecureStorageException;
import com.sap.security.core.server.securestorage.exception.StorageLocationOpenException;

import java.rmi.RemoteException;

/**
 * Administration of the secure storage: its configurations, the crypto check and the clients.
 */
public interface RemoteSecureStorageAdministratorContextInterface
{
    /**
     * Checks that the root configuration of the secure storage exists; creates it when create is
     * set. The other methods work below this root.
     *
     * @return whether the root exists (now)
     */
    public boolean checkRootConfiguration( String rootName, boolean create )
        throws SecureStorageException, RemoteException;

    /**
     * Checks that the sub-configuration (such as "services" or "webapps") of the root exists;
     * creates it when create is set.
     */
    public boolean checkConfiguration( String name, boolean create )
        throws SecureStorageException, RemoteException;

    /**
     * Whether the encryption (DESede) and the keystore view for the secret keys can be used.
     */
    public boolean isCryptoLibDepolyed() throws RemoteException;

    /**
     * Names of the clients of that type (SecureStorageServiceFrame.CLIENT_TYPE_*).
     */
    public String[] getClientNames( int clientType )
        throws StorageLocationOpenException, RemoteException;

    /**
     * The storage of a client of that type; created when missing.
     */
    public RemoteSecureStorageClientContextInterface getClientContext( String clientName, int clientType )
        throws StorageLocationOpenException, RemoteException;
}
