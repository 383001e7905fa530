package com.sap.security.core.server.securestorage;

import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageAdministratorContextInterface;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;

import java.rmi.RemoteException;

/**
 * Service interface of the secure storage (registered under SecureStorageServiceFrame.JNDI_NAME):
 * it hands out the storage of a client and the administration.
 */
public interface SecureStorageRuntimeInterface
{
    /**
     * The storage of the service client with that name; created when missing.
     */
    public RemoteSecureStorageClientContextInterface getSecureStorageClientContext( String clientName )
        throws RemoteException;

    /**
     * The administration of the clients of the storage, as opposed to the storage of a single
     * client, which getSecureStorageClientContext hands out.
     */
    public RemoteSecureStorageAdministratorContextInterface getSecureStorageAdministratorContext()
        throws RemoteException;
}
