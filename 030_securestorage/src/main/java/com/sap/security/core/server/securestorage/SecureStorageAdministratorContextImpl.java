/*
 * Checks and creates the secure storage's root configuration and its sub-configurations, lists
 * client names and hands out client storages, and tells whether the crypto needed for encryption
 * is present. Each method takes a configuration handler from the runtime and closes all its
 * configurations in a finally block through the static close, which the client contexts also use
 * for their own handler. checkRootConfiguration sets the root name that checkConfiguration looks
 * under, so it has to run first when the root is not
 * SecureStorageServiceFrame.ROOT_CONFIGURATION_NAME.
 */
package com.sap.security.core.server.securestorage;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.security.core.server.securestorage.exception.SecureStorageException;
import com.sap.security.core.server.securestorage.exception.StorageLocationOpenException;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageAdministratorContextInterface;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Administration of the secure storage, over the configuration manager.
 */
public class SecureStorageAdministratorContextImpl implements RemoteSecureStorageAdministratorContextInterface
{
    /**
     * Supplies the configuration handlers, keystore and client paths that every method here uses;
     * it is also passed on to each client context.
     */
    private final SecureStorageRuntimeInterfaceImpl runtime;

    /**
     * Root under which checkConfiguration looks; each call of checkRootConfiguration replaces it,
     * even a call that returns false or throws.
     */
    private String rootName = SecureStorageServiceFrame.ROOT_CONFIGURATION_NAME;

    SecureStorageAdministratorContextImpl( SecureStorageRuntimeInterfaceImpl runtime )
    {
        this.runtime = runtime;
    }

    public synchronized boolean checkRootConfiguration( String rootName, boolean create ) throws SecureStorageException
    {
        this.rootName = rootName;
        ConfigurationHandler handler = null;
        try
        {
            handler = runtime.getConfigurationHandler();
            try
            {
                // Existence is tested by opening for read; the opened configuration is released by
                // close( handler ) in the finally block.
                handler.openConfiguration( rootName, Configuration.READ_ACCESS );
                return true;
            }
            catch( NameNotFoundException e )
            {
                // A missing root with create false is reported as false rather than as an error.
                if( !create )
                {
                    return false;
                }
            }
            // Reached only when the root is missing and create is true; the commit keeps it, since
            // closing the handler in finally drops what was not committed.
            handler.createRootConfiguration( rootName );
            handler.commit();
            return true;
        }
        catch( ConfigurationException e )
        {
            throw new StorageLocationOpenException(
                SecureStorageImplMessage.ID0322_ERROR_CHECK_CONFIGURATION.create( rootName, e.getMessage() ), e );
        }
        finally
        {
            close( handler );
        }
    }

    public synchronized boolean checkConfiguration( String name, boolean create ) throws SecureStorageException
    {
        ConfigurationHandler handler = null;
        try
        {
            handler = runtime.getConfigurationHandler();
            // Checked first with read access, so an existing sub-configuration is reported without
            // opening the root for write.
            Configuration root = handler.openConfiguration( rootName, Configuration.READ_ACCESS );
            if( root.existsSubConfiguration( name ) )
            {
                return true;
            }
            if( !create )
            {
                return false;
            }
            // The root is opened again for write and the name checked once more, because it may
            // have been created between the read check and this open; it is only created and
            // committed while still missing.
            root = SecureStorageRuntimeInterfaceImpl.openForWrite( handler, rootName );
            if( !root.existsSubConfiguration( name ) )
            {
                root.createSubConfiguration( name );
                handler.commit();
            }
            return true;
        }
        catch( ConfigurationException e )
        {
            throw new StorageLocationOpenException(
                SecureStorageImplMessage.ID0322_ERROR_CHECK_CONFIGURATION.create( rootName + "/" + name, e.getMessage() ), e );
        }
        finally
        {
            close( handler );
        }
    }

    /**
     * True only when the cipher transformation, the key generator algorithm and the runtime's
     * keystore can all be obtained; any exception from them gives false, and client contexts then
     * store objects only Base64-encoded.
     */
    public boolean isCryptoLibDepolyed()
    {
        try
        {
            Cipher.getInstance( SecureStorageRuntimeInterfaceImpl.TRANSFORMATION );
            KeyGenerator.getInstance( SecureStorageServiceFrame.algorithm );
            runtime.getKeyStore();
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    public String[] getClientNames( int clientType ) throws StorageLocationOpenException
    {
        // With an empty client name the client path ends in the separator before the name;
        // dropping that last character leaves the configuration of all clients of this type, whose
        // sub-configuration names are the client names.
        String path = SecureStorageRuntimeInterfaceImpl.clientPath( "", clientType );
        path = path.substring( 0, path.length() - 1 );
        ConfigurationHandler handler = null;
        try
        {
            handler = runtime.getConfigurationHandler();
            return handler.openConfiguration( path, Configuration.READ_ACCESS ).getAllSubConfigurationNames();
        }
        catch( ConfigurationException e )
        {
            throw new StorageLocationOpenException(
                SecureStorageImplMessage.ID0309_ERROR_OPEN_LOCATION.create( path, e.getMessage() ), e );
        }
        finally
        {
            close( handler );
        }
    }

    public RemoteSecureStorageClientContextInterface getClientContext( String clientName, int clientType )
        throws StorageLocationOpenException
    {
        String path = SecureStorageRuntimeInterfaceImpl.clientPath( clientName, clientType );
        // The name becomes a single path segment, so null, an empty name or one holding '/' is
        // refused; path is built before the check only for the message.
        if( clientName == null || clientName.length() == 0 || clientName.indexOf( '/' ) >= 0 )
        {
            throw new StorageLocationOpenException( SecureStorageImplMessage.ID0309_ERROR_OPEN_LOCATION.create(
                path, "invalid client name \"" + clientName + "\"" ), null );
        }
        // the client is created when it stores its first object
        try
        {
            // Nothing is created or checked here; the new context owns this handler and releases
            // it in its own close().
            return new SecureStorageClientContextImpl( runtime, clientName, path, runtime.getConfigurationHandler() );
        }
        catch( ConfigurationException e )
        {
            throw new StorageLocationOpenException(
                SecureStorageImplMessage.ID0309_ERROR_OPEN_LOCATION.create( path, e.getMessage() ), e );
        }
    }

    /**
     * Closes every configuration the handler opened and ignores a ConfigurationException, so
     * callers can use it in finally blocks without hiding their own exception; a null handler,
     * from a failed getConfigurationHandler, is allowed.
     */
    static void close( ConfigurationHandler handler )
    {
        if( handler != null )
        {
            try
            {
                handler.closeAllConfigurations();
            }
            catch( ConfigurationException e )
            {
                // nothing was left to write
            }
        }
    }
}
