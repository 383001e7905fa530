/*
 * Provides the secure storage runtime: it holds the server's service context and one administrator
 * context, which is built with this object so that it can call back into the package-level helpers
 * here. Callers reach client storages through getSecureStorageClientContext, which handles service
 * clients only, or through the administrator context. The helpers fetch a configuration handler
 * from the core context, open a client's configuration path for writing, retrying while another
 * handler holds the lock, and create or read the client's secret keys in the keystore view. Every
 * keystore access looks up the keystore service again, and generateSecretKey returns a fresh alias
 * for each new key.
 */
package com.sap.security.core.server.securestorage;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.security.core.server.securestorage.exception.KeyGenerationException;
import com.sap.security.core.server.securestorage.exception.StorageLocationOpenException;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;
import com.sap.tc.logging.Location;

import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Runtime of the secure storage. Objects are kept in the configuration manager below the root
 * "securestorage": securestorage/services/CLIENT/objects (service clients) and
 * securestorage/webapps/CLIENT/objects (web applications), one config entry per object id.
 * Each client has its own current secret key (DESede), kept in the keystore view
 * "securestorage" of the keystore service; its alias is the client's entry "secret.key.alias".
 */
public class SecureStorageRuntimeInterfaceImpl implements SecureStorageRuntimeInterface
{
    /** Cipher transformation of the stored objects. */
    static final String TRANSFORMATION = SecureStorageServiceFrame.algorithm + "/CBC/PKCS5Padding";

    static final String OBJECTS_SUBCONFIGURATION_NAME = "objects";

    static final String KEY_ALIAS_ENTRY = "secret.key.alias";

    private static final String KEYSTORE_SERVICE_NAME = "keystore";

    /** How long a write waits for another handler's lock on the configuration, in ms. */
    private static final long LOCK_WAIT = 10 * 1000;

    private static final Location LOCATION = Location.getLocation( SecureStorageRuntimeInterfaceImpl.class );

    private final ApplicationServiceContext serviceContext;

    private final SecureStorageAdministratorContextImpl administratorContext;

    /**
     * One generator shared by the alias suffixes in generateSecretKey and by every caller of
     * getRandom.
     */
    private final SecureRandom random = new SecureRandom();

    public SecureStorageRuntimeInterfaceImpl( ApplicationServiceContext serviceContext )
    {
        this.serviceContext = serviceContext;
        // serviceContext is assigned first, so it is already set if the administrator context uses
        // this runtime while it is being constructed.
        this.administratorContext = new SecureStorageAdministratorContextImpl( this );
    }

    public RemoteSecureStorageClientContextInterface getSecureStorageClientContext( String clientName )
        throws RemoteException
    {
        try
        {
            // Service clients only; a web application client is reached through
            // getSecureStorageAdministratorContext().getClientContext with the web application
            // type.
            return administratorContext.getClientContext( clientName, SecureStorageServiceFrame.CLIENT_TYPE_SERVICE );
        }
        catch( StorageLocationOpenException e )
        {
            // The message and the cause are kept, so a remote caller still sees why the storage
            // location could not be opened.
            throw new RemoteException( e.getMessage(), e );
        }
    }

    public SecureStorageAdministratorContextImpl getSecureStorageAdministratorContext()
    {
        return administratorContext;
    }

    ConfigurationHandler getConfigurationHandler() throws ConfigurationException
    {
        // The cast assumes the application context is also a ServiceContext; each call asks the
        // factory, and nothing is cached here.
        return ( (ServiceContext) serviceContext ).getCoreContext().getConfigurationHandlerFactory()
            .getConfigurationHandler();
    }

    /**
     * Opens path for write, waiting for a while when another handler holds the lock.
     */
    static Configuration openForWrite( ConfigurationHandler handler, String path ) throws ConfigurationException
    {
        // The deadline is fixed once, before the first attempt, so the total wait is bounded: with
        // 50 ms pauses that is roughly 200 attempts before giving up.
        long end = System.currentTimeMillis() + LOCK_WAIT;
        while( true )
        {
            try
            {
                return handler.openConfiguration( path, Configuration.WRITE_ACCESS );
            }
            catch( ConfigurationLockedException e )
            {
                // Only a lock conflict is retried; any other ConfigurationException from
                // openConfiguration propagates at once, and after the deadline the last lock
                // exception is rethrown.
                if( System.currentTimeMillis() > end )
                {
                    throw e;
                }
                try
                {
                    Thread.sleep( 50 );
                }
                catch( InterruptedException ie )
                {
                    // The interrupt flag is restored for the caller, and the wait stops with the
                    // lock exception instead of retrying.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * Path of the configuration of a client.
     */
    static String clientPath( String clientName, int clientType )
    {
        // Any type other than web application maps to the services branch, and clientName is
        // appended unchanged; for example, ("x", CLIENT_TYPE_WEB_APPLICATION) gives
        // ROOT_CONFIGURATION_NAME + "/" + WEBAPPS_SUBCONFIGURATION_NAME + "/x".
        return SecureStorageServiceFrame.ROOT_CONFIGURATION_NAME + "/"
            + ( clientType == SecureStorageServiceFrame.CLIENT_TYPE_WEB_APPLICATION
                ? SecureStorageServiceFrame.WEBAPPS_SUBCONFIGURATION_NAME
                : SecureStorageServiceFrame.SERVICES_SUBCONFIGURATION_NAME )
            + "/" + clientName;
    }

    /**
     * The keystore view holding the secret keys; created when missing.
     */
    KeyStore getKeyStore() throws KeyStoreException
    {
        // The keystore service is looked up by its registered name on every call; a null result
        // means it is not running.
        KeystoreManager keystoreManager = (KeystoreManager) ( (ServiceContainerContext) serviceContext
            .getContainerContext() ).getObjectRegistry().getServiceInterface( KEYSTORE_SERVICE_NAME );
        if( keystoreManager == null )
        {
            throw new KeyStoreException( "the keystore service (\"" + KEYSTORE_SERVICE_NAME + "\") is not running" );
        }
        if( !keystoreManager.existKeystoreView( SecureStorageServiceFrame.KEYSTORE_CLIENT_NAME ) )
        {
            // The view is created with empty properties on first use, so later calls find it and
            // skip this step.
            keystoreManager.createKeystoreView( SecureStorageServiceFrame.KEYSTORE_CLIENT_NAME, new Properties() );
        }
        return keystoreManager.getKeystore( SecureStorageServiceFrame.KEYSTORE_CLIENT_NAME );
    }

    /**
     * Generates a new secret key, keeps it in the keystore view and returns its alias.
     */
    String generateSecretKey( String clientName ) throws KeyGenerationException
    {
        try
        {
            SecretKey key = KeyGenerator.getInstance( SecureStorageServiceFrame.algorithm ).generateKey();
            // The alias is "key-", the current time in hex, "-", then 4 random bytes read as a
            // non-negative number in hex without leading zeros; for example, time 255 and bytes 00
            // 00 01 0a give "key-ff-10a".
            byte[] suffix = new byte[4];
            random.nextBytes( suffix );
            String alias = "key-" + Long.toHexString( System.currentTimeMillis() ) + "-"
                + new java.math.BigInteger( 1, suffix ).toString( 16 );
            getKeyStore().setKeyEntry( alias, key, null, null );
            LOCATION.infoT( "generateSecretKey", "New secret key {0} for client {1}", new Object[] { alias, clientName } );
            return alias;
        }
        catch( GeneralSecurityException e )
        {
            // Because KeyStoreException is a GeneralSecurityException, a stopped keystore service
            // lands here too, as do a missing algorithm and a failed store.
            throw new KeyGenerationException(
                SecureStorageImplMessage.ID0321_ERROR_CREATE_SECRET_KEY.create( clientName ), e );
        }
    }

    /**
     * The secret key with that alias.
     */
    Key getSecretKey( String alias ) throws GeneralSecurityException
    {
        // The key is read with a null password, the same way generateSecretKey stored it; a
        // missing alias becomes an exception, so callers never receive null.
        Key key = getKeyStore().getKey( alias, null );
        if( key == null )
        {
            throw new KeyStoreException( "secret key " + alias + " is not in the keystore view "
                + SecureStorageServiceFrame.KEYSTORE_CLIENT_NAME );
        }
        return key;
    }

    SecureRandom getRandom()
    {
        return random;
    }
}
