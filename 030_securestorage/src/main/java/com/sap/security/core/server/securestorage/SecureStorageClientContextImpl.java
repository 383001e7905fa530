/*
 * Stores, reads, updates and deletes one client's objects, each kept as a config entry named by
 * its id under the client's objects sub-configuration. An object is serialized, encrypted with the
 * client's current key and a random IV into a SecureStorageObject, and that object is serialized
 * again as the entry value; reading reverses this. The current key alias is an entry of the client
 * configuration, made on first store. All changes go through the context's one handler:
 * WithoutCommit methods leave them there until commit(), while storeObject, updateObject and
 * deleteObject commit at once.
 */
package com.sap.security.core.server.securestorage;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameAlreadyExistsException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.security.core.server.securestorage.exception.KeyGenerationException;
import com.sap.security.core.server.securestorage.exception.ObjectDecryptionException;
import com.sap.security.core.server.securestorage.exception.ObjectDeletionException;
import com.sap.security.core.server.securestorage.exception.ObjectEncryptionException;
import com.sap.security.core.server.securestorage.exception.ObjectModificationException;
import com.sap.security.core.server.securestorage.exception.ObjectRetrievalException;
import com.sap.security.core.server.securestorage.exception.ObjectStorageException;
import com.sap.security.core.server.securestorage.exception.SecureStorageException;
import com.sap.security.core.server.securestorage.exception.StorageLocationOpenException;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * The storage of one client: its objects, each kept encrypted as a SecureStorageObject under its
 * id. Changes made "without commit" stay in this context's configuration handler until commit().
 */
public class SecureStorageClientContextImpl implements RemoteSecureStorageClientContextInterface
{
    private final SecureStorageRuntimeInterfaceImpl runtime;

    /**
     * Also the last segment of clientPath, which createClient relies on to find the parent
     * configuration.
     */
    private final String clientName;

    /** configuration of the client; its objects are in the sub-configuration "objects" */
    private final String clientPath;

    /**
     * clientPath followed by the objects sub-configuration; every object entry of this client
     * lives here.
     */
    private final String objectsPath;

    /**
     * Owned by this context; close() closes all its configurations, which also drops changes not
     * yet committed.
     */
    private final ConfigurationHandler handler;

    /** objects opened for write by a change not yet committed */
    private Configuration pending;

    SecureStorageClientContextImpl( SecureStorageRuntimeInterfaceImpl runtime, String clientName, String clientPath,
                                    ConfigurationHandler handler )
    {
        this.runtime = runtime;
        this.clientName = clientName;
        this.clientPath = clientPath;
        this.objectsPath = clientPath + "/" + SecureStorageRuntimeInterfaceImpl.OBJECTS_SUBCONFIGURATION_NAME;
        this.handler = handler;
    }

    // ------------------------------------------------------------------
    // encryption

    public SecureStorageObject encrypt( Serializable obj ) throws ObjectRetrievalException, ObjectEncryptionException
    {
        // Serializing first makes a non-serializable object fail before any key is looked up or
        // created.
        byte[] plain = serialize( obj );
        // May create the client and its first key, which is committed at once when no change is
        // pending.
        String alias = currentKeyAlias();
        if( alias == null )
        {
            // no secret key can be had: the object is only encoded
            return new SecureStorageObject( null, null, null, base64Encoding( obj ) );
        }
        try
        {
            Cipher cipher = Cipher.getInstance( SecureStorageRuntimeInterfaceImpl.TRANSFORMATION );
            // The IV is one cipher block long and random for each object, so the same object
            // stored twice gives different data.
            byte[] iv = new byte[cipher.getBlockSize()];
            runtime.getRandom().nextBytes( iv );
            cipher.init( Cipher.ENCRYPT_MODE, runtime.getSecretKey( alias ), new IvParameterSpec( iv ) );
            // Alias and transformation travel with the object, so decryptToBytes uses the key it
            // was written with even after generateNewKey set a newer current key.
            return new SecureStorageObject( alias, SecureStorageRuntimeInterfaceImpl.TRANSFORMATION, iv,
                                            cipher.doFinal( plain ) );
        }
        catch( GeneralSecurityException e )
        {
            throw new ObjectEncryptionException(
                SecureStorageImplMessage.ID0307_ERROR_ENCRYPT.create( clientName, e.getMessage() ), e );
        }
    }

    public byte[] base64Encoding( Serializable obj ) throws ObjectEncryptionException
    {
        // Objects kept without a key hold these Base64 bytes of the serialized object as their
        // data.
        return Base64.getEncoder().encode( serialize( obj ) );
    }

    public Object decrypt( SecureStorageObject secureStorageObject ) throws ObjectDecryptionException
    {
        return deserialize( decryptToBytes( secureStorageObject ) );
    }

    public byte[] base64Decoding( byte[] string ) throws ObjectDecryptionException
    {
        try
        {
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which is reported
            // as a decryption failure.
            return Base64.getDecoder().decode( string );
        }
        catch( IllegalArgumentException e )
        {
            throw new ObjectDecryptionException(
                SecureStorageImplMessage.ID0308_ERROR_DECRYPT.create( clientName, e.getMessage() ), e );
        }
    }

    /**
     * The serialized object held by a SecureStorageObject.
     */
    private byte[] decryptToBytes( SecureStorageObject sso ) throws ObjectDecryptionException
    {
        // An object stored without a key holds Base64 data, so it is only decoded.
        if( !sso.isSecure() )
        {
            return base64Decoding( sso.getData() );
        }
        try
        {
            Cipher cipher = Cipher.getInstance( sso.getTransformation() );
            cipher.init( Cipher.DECRYPT_MODE, runtime.getSecretKey( sso.getKeyAlias() ), new IvParameterSpec( sso.getIV() ) );
            return cipher.doFinal( sso.getData() );
        }
        catch( GeneralSecurityException e )
        {
            throw new ObjectDecryptionException(
                SecureStorageImplMessage.ID0308_ERROR_DECRYPT.create( clientName, e.getMessage() ), e );
        }
    }

    private byte[] serialize( Serializable obj ) throws ObjectEncryptionException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream( bytes );
            out.writeObject( obj );
            out.close();
            return bytes.toByteArray();
        }
        catch( IOException e )
        {
            throw new ObjectEncryptionException(
                SecureStorageImplMessage.ID0307_ERROR_ENCRYPT.create( clientName, e.toString() ), e );
        }
    }

    private Object deserialize( byte[] bytes ) throws ObjectDecryptionException
    {
        try
        {
            // the objects are of the callers' classes: resolve them through the context loader
            ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes ) )
            {
                // Each class is looked up through the calling thread's context class loader first,
                // so classes the service's own loader cannot see still deserialize; when that
                // fails the default lookup is tried.
                protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
                {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    try
                    {
                        return Class.forName( desc.getName(), false, loader );
                    }
                    catch( ClassNotFoundException e )
                    {
                        return super.resolveClass( desc );
                    }
                }
            };
            return in.readObject();
        }
        catch( IOException | ClassNotFoundException e )
        {
            throw new ObjectDecryptionException(
                SecureStorageImplMessage.ID0308_ERROR_DECRYPT.create( clientName, e.toString() ), e );
        }
    }

    private SecureStorageObject toStorageObject( Object stored, String id ) throws ObjectDecryptionException
    {
        try
        {
            // The entry value must be the bytes written by toStoredBytes; any other value, or
            // bytes that do not hold a SecureStorageObject, ends in a cast or stream exception
            // reported as a decryption failure naming the id.
            return (SecureStorageObject) new ObjectInputStream( new ByteArrayInputStream( (byte[]) stored ) ).readObject();
        }
        catch( IOException | ClassNotFoundException | ClassCastException e )
        {
            throw new ObjectDecryptionException(
                SecureStorageImplMessage.ID0308_ERROR_DECRYPT.create( clientName, id + ": " + e ), e );
        }
    }

    private byte[] toStoredBytes( SecureStorageObject sso ) throws ObjectEncryptionException
    {
        // The whole SecureStorageObject, with alias, transformation, IV and data, is serialized; a
        // failure is reported as an encryption error.
        return serialize( sso );
    }

    // ------------------------------------------------------------------
    // keys

    /**
     * Alias of the client's current secret key; the first key is made on first use. Null when no
     * key can be had (no keystore service or no crypto), so objects are only encoded.
     */
    private String currentKeyAlias() throws ObjectRetrievalException
    {
        try
        {
            // A missing client configuration throws NameNotFoundException, caught below so that
            // the first key is made; the client configuration is released in finally either way.
            Configuration client = handler.openConfiguration( clientPath, Configuration.READ_ACCESS );
            try
            {
                // A client that exists but has no alias entry also goes on to make a key.
                if( client.existsConfigEntry( SecureStorageRuntimeInterfaceImpl.KEY_ALIAS_ENTRY ) )
                {
                    return (String) client.getConfigEntry( SecureStorageRuntimeInterfaceImpl.KEY_ALIAS_ENTRY );
                }
            }
            finally
            {
                handler.closeConfiguration( client );
            }
        }
        catch( NameNotFoundException e )
        {
            // a new client: its first key creates it
        }
        catch( ConfigurationException e )
        {
            throw new ObjectRetrievalException(
                SecureStorageImplMessage.ID0309_ERROR_OPEN_LOCATION.create( clientPath, e.getMessage() ), e );
        }
        // Without crypto no key is made, and encrypt only encodes the object.
        if( !runtime.getSecureStorageAdministratorContext().isCryptoLibDepolyed() )
        {
            return null;
        }
        try
        {
            return setNewKey();
        }
        catch( KeyGenerationException e )
        {
            // The key failure is reported as a retrieval failure carrying its own message.
            throw new ObjectRetrievalException( e.getIDMessage(), e );
        }
    }

    public void generateNewKey() throws KeyGenerationException
    {
        // Objects stored afterwards use the new key; objects already stored keep the alias they
        // were written with.
        setNewKey();
    }

    /**
     * Makes a new current key. With changes pending, the new alias is committed (or dropped)
     * together with them, as the objects encrypted under it.
     */
    private synchronized String setNewKey() throws KeyGenerationException
    {
        // The key is generated first, so its alias can be written in the same step in which the
        // client may be created.
        String alias = runtime.generateSecretKey( clientName );
        try
        {
            // Ensures the client configuration exists before its alias entry is written; the
            // creation is committed together with the alias.
            createClient();
            Configuration client = SecureStorageRuntimeInterfaceImpl.openForWrite( handler, clientPath );
            try
            {
                client.modifyConfigEntry( SecureStorageRuntimeInterfaceImpl.KEY_ALIAS_ENTRY, alias, true );
                // With no pending change the alias and any client creation are committed at once;
                // otherwise they wait for the commit of the pending changes, and a close() before
                // it drops them together.
                if( pending == null )
                {
                    handler.commit();
                }
            }
            finally
            {
                handler.closeConfiguration( client );
            }
            return alias;
        }
        catch( ConfigurationException e )
        {
            throw new KeyGenerationException(
                SecureStorageImplMessage.ID0321_ERROR_CREATE_SECRET_KEY.create( clientName + ": " + e.getMessage() ), e );
        }
    }

    // ------------------------------------------------------------------
    // storage

    /**
     * Only storing creates a client: its configuration and objects, committed with the object.
     */
    private void createClient() throws ConfigurationException
    {
        try
        {
            // Probes by opening for read and closing at once; only a NameNotFoundException leads
            // to creation.
            handler.closeConfiguration( handler.openConfiguration( objectsPath, Configuration.READ_ACCESS ) );
        }
        catch( NameNotFoundException e )
        {
            // clientPath ends with '/' and the client name, so cutting at the last '/' gives the
            // parent: for "a/b/c" it is "a/b".
            String parent = clientPath.substring( 0, clientPath.lastIndexOf( '/' ) );
            Configuration types = SecureStorageRuntimeInterfaceImpl.openForWrite( handler, parent );
            // Either level may already exist, for example a client whose objects sub-configuration
            // is missing, so each is created only when absent; nothing is committed here.
            Configuration client = types.existsSubConfiguration( clientName )
                ? types.getSubConfiguration( clientName ) : types.createSubConfiguration( clientName );
            if( !client.existsSubConfiguration( SecureStorageRuntimeInterfaceImpl.OBJECTS_SUBCONFIGURATION_NAME ) )
            {
                client.createSubConfiguration( SecureStorageRuntimeInterfaceImpl.OBJECTS_SUBCONFIGURATION_NAME );
            }
        }
    }

    /**
     * The client's objects for reading; a client that never stored an object does not exist.
     */
    private Configuration openObjects() throws ConfigurationException, ObjectRetrievalException
    {
        try
        {
            return handler.openConfiguration( objectsPath, Configuration.READ_ACCESS );
        }
        catch( NameNotFoundException e )
        {
            throw new ObjectRetrievalException( SecureStorageImplMessage.ID0311_CLIENT_NOT_FOUND.create( clientName ), e );
        }
    }

    /**
     * The client's objects, open for write until commit() or close().
     */
    private synchronized Configuration pending() throws ConfigurationException
    {
        // The cached configuration is reused until close() clears it or it is no longer valid,
        // then opened for write again.
        if( pending == null || !pending.isValid() )
        {
            pending = SecureStorageRuntimeInterfaceImpl.openForWrite( handler, objectsPath );
        }
        return pending;
    }

    public synchronized void storeObjectWithoutCommit( Serializable obj, String id ) throws ObjectStorageException
    {
        try
        {
            // Runs before encrypt so the objects sub-configuration exists for pending() to open;
            // if encrypt makes the client's first key while nothing is pending, that key's commit
            // also commits this creation.
            createClient();
            byte[] stored = toStoredBytes( encrypt( obj ) );
            // The entry stays uncommitted in the handler until commit().
            pending().addConfigEntry( id, stored );
        }
        catch( NameAlreadyExistsException e )
        {
            // Caught before the general configuration failures so that an id already in use gets
            // its own message.
            throw new ObjectStorageException( SecureStorageImplMessage.ID0301_OBJECT_EXISTS.create( id, clientName ), e );
        }
        catch( ConfigurationException | ObjectRetrievalException | ObjectEncryptionException e )
        {
            throw new ObjectStorageException(
                SecureStorageImplMessage.ID0303_ERROR_STORE.create( id, clientName, e.getMessage() ), e );
        }
    }

    public synchronized void storeObject( Serializable obj, String id ) throws ObjectStorageException
    {
        try
        {
            // Any uncommitted change made earlier through this context is committed along with
            // this object.
            storeObjectWithoutCommit( obj, id );
            commit();
        }
        catch( ObjectModificationException e )
        {
            throw new ObjectStorageException(
                SecureStorageImplMessage.ID0303_ERROR_STORE.create( id, clientName, e.getMessage() ), e );
        }
        finally
        {
            // commit() already closes; this also runs when storing fails, so the partly made
            // change is dropped.
            close();
        }
    }

    public synchronized void updateObjectWithoutCommit( Serializable obj, String id ) throws ObjectModificationException
    {
        try
        {
            byte[] stored = toStoredBytes( encrypt( obj ) );
            // Unlike storeObjectWithoutCommit, this does not create the client first, so pending()
            // must find an existing objects configuration.
            pending().modifyConfigEntry( id, stored );
        }
        catch( ConfigurationException | ObjectRetrievalException | ObjectEncryptionException e )
        {
            throw new ObjectModificationException(
                SecureStorageImplMessage.ID0306_ERROR_MODIFY.create( id, clientName, e.getMessage() ), e );
        }
    }

    public synchronized void updateObject( Serializable obj, String id ) throws SecureStorageException
    {
        try
        {
            // Failures of either step leave as their ObjectModificationException; finally drops
            // whatever was not committed.
            updateObjectWithoutCommit( obj, id );
            commit();
        }
        finally
        {
            close();
        }
    }

    public synchronized void commit() throws ObjectModificationException
    {
        try
        {
            // Commits everything this handler holds: pending objects, deletions, created clients
            // and key aliases alike.
            handler.commit();
        }
        catch( ConfigurationException e )
        {
            throw new ObjectModificationException(
                SecureStorageImplMessage.ID0310_ERROR_COMMIT.create( clientName, e.getMessage() ), e );
        }
        finally
        {
            // Closing after each commit means the next change opens pending again.
            close();
        }
    }

    /**
     * Ends the changes of this context: what was not committed is dropped.
     */
    public synchronized void close()
    {
        // Clearing pending lets setNewKey commit directly again and makes pending() open a fresh
        // configuration.
        pending = null;
        SecureStorageAdministratorContextImpl.close( handler );
    }

    public synchronized void deleteObject( String id ) throws ObjectDeletionException
    {
        try
        {
            pending().deleteConfigEntry( id );
            // The deletion is committed at once, and with it any change still pending from the
            // WithoutCommit methods of this context.
            handler.commit();
        }
        catch( ConfigurationException e )
        {
            throw new ObjectDeletionException(
                SecureStorageImplMessage.ID0305_ERROR_DELETE.create( id, clientName, e.getMessage() ), e );
        }
        finally
        {
            close();
        }
    }

    /**
     * The stored value of id, as this context sees it (with its pending changes).
     */
    private SecureStorageObject read( String id ) throws ObjectRetrievalException, ObjectDecryptionException
    {
        try
        {
            Configuration objects = openObjects();
            try
            {
                // openObjects already turns a missing client into client-not-found, so the
                // NameNotFoundException caught below comes from a missing id.
                return toStorageObject( objects.getConfigEntry( id ), id );
            }
            finally
            {
                handler.closeConfiguration( objects );
            }
        }
        catch( NameNotFoundException e )
        {
            throw new ObjectRetrievalException( SecureStorageImplMessage.ID0302_OBJECT_NOT_FOUND.create( id, clientName ), e );
        }
        catch( ConfigurationException e )
        {
            throw new ObjectRetrievalException(
                SecureStorageImplMessage.ID0304_ERROR_RETRIEVE.create( id, clientName, e.getMessage() ), e );
        }
    }

    public Object retrieveObject( String id ) throws ObjectRetrievalException
    {
        try
        {
            return decrypt( read( id ) );
        }
        catch( ObjectDecryptionException e )
        {
            throw new ObjectRetrievalException(
                SecureStorageImplMessage.ID0304_ERROR_RETRIEVE.create( id, clientName, e.getMessage() ), e );
        }
    }

    public byte[] retrieveBytes( String id ) throws ObjectRetrievalException
    {
        try
        {
            // Gives the serialized form of the object, decrypted or decoded, without deserializing
            // it.
            return decryptToBytes( read( id ) );
        }
        catch( ObjectDecryptionException e )
        {
            throw new ObjectRetrievalException(
                SecureStorageImplMessage.ID0304_ERROR_RETRIEVE.create( id, clientName, e.getMessage() ), e );
        }
    }

    public String[] getObjectIDs() throws StorageLocationOpenException, ObjectRetrievalException
    {
        try
        {
            Configuration objects = openObjects();
            try
            {
                // The names of all entries are the object ids; a client with no objects gives an
                // empty array.
                return (String[]) objects.getAllConfigEntries().keySet().toArray( new String[0] );
            }
            finally
            {
                handler.closeConfiguration( objects );
            }
        }
        catch( NameNotFoundException e )
        {
            throw new StorageLocationOpenException(
                SecureStorageImplMessage.ID0309_ERROR_OPEN_LOCATION.create( objectsPath, e.getMessage() ), e );
        }
        catch( ConfigurationException e )
        {
            throw new ObjectRetrievalException(
                SecureStorageImplMessage.ID0309_ERROR_OPEN_LOCATION.create( objectsPath, e.getMessage() ), e );
        }
    }

    public boolean exist( String id ) throws SecureStorageException
    {
        try
        {
            // Opened directly instead of through openObjects, so a missing client reaches the
            // NameNotFoundException catch below and gives false rather than an error.
            Configuration objects = handler.openConfiguration( objectsPath, Configuration.READ_ACCESS );
            try
            {
                return objects.existsConfigEntry( id );
            }
            finally
            {
                handler.closeConfiguration( objects );
            }
        }
        catch( NameNotFoundException e )
        {
            // a client that never stored an object has none
            return false;
        }
        catch( ConfigurationException e )
        {
            throw new StorageLocationOpenException(
                SecureStorageImplMessage.ID0309_ERROR_OPEN_LOCATION.create( objectsPath, e.getMessage() ), e );
        }
    }

    /**
     * Whether the object id is kept encrypted (not only encoded).
     */
    public boolean isSecure( String id ) throws ObjectModificationException
    {
        try
        {
            // Only reads the stored object without decrypting it; read and decode failures are
            // reported as modification errors.
            return read( id ).isSecure();
        }
        catch( ObjectRetrievalException | ObjectDecryptionException e )
        {
            throw new ObjectModificationException(
                SecureStorageImplMessage.ID0304_ERROR_RETRIEVE.create( id, clientName, e.getMessage() ), e );
        }
    }
}
