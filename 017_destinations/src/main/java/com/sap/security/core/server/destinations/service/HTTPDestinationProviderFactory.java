/*
 * Creates and manages destinations of the type passed to the constructor, with "HTTP" and
 * "WebService" handled specially. During init it builds both an encrypted storage and a
 * configuration-manager storage, picks one as active and may migrate entries between them, all
 * while a server-internal lock is held. Per-type flags (storage, storage.migrate,
 * storage.migration.failed, HTTPDST2HTTPMigration) live in a configuration entry keyed by the
 * type; they steer which storage is active and whether migration runs, and init writes them back
 * when it finishes. After init, createDestination builds HTTPDestinationImpl objects, ping loads a
 * stored destination and checks its URL for HTTP 200, and getUIMetaData lists keystore views or
 * names editor panels. Call init first, because the storage, ping and keystore paths use the
 * fields it sets.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationMessage;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.core.server.destinations.api.PingResult;
import com.sap.security.core.server.destinations.io.ConfigurationManagerStorage;
import com.sap.security.core.server.destinations.io.EncryptedStorage;
import com.sap.security.core.server.destinations.io.StorageInterface;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class HTTPDestinationProviderFactory extends AbstractDestinationProviderFactory
{

    /**
     * Fixed at construction; it is the key of the configuration entry, the storage context name
     * and the selector for the editor panel.
     */
    private String type;
    /**
     * Set by init and needed by createDestination(Object) and getKeystoreViews.
     */
    ApplicationServiceContext applicationServiceContext;
    /**
     * The active storage chosen by init; null before init runs.
     */
    StorageInterface storage;
    
    static final Location LOCATION = Location.getLocation(HTTPDestinationProviderFactory.class);
    final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "destinations");
    
    // Locking parameters
    private String lockNameSpace = "[destinations:migrate]";
    /**
     * Passed along with the namespace when the lock object is first created.
     */
    private String lockDescription = "internal lock set during data migration";
    /**
     * Filled only inside getLockingContext.
     */
    private LockingContext lockingContext = null;
    /**
     * Passed as the timeout argument to lock in init.
     */
    private int lockingTimeout = 30000;

    /**
     * Created on the first getLockingContext call and reused afterwards.
     */
    private ServerInternalLocking _serverInternalLocking = null;


    /**
     * Only records the type; no storage exists until init.
     */
    public HTTPDestinationProviderFactory(String type)
    {
    	this.type = type;
    }
      
    /**
     * The lock is taken before any storage is read and released in finally. Every path through the
     * read, migrate and write-back sequence therefore runs while the lock is held. Any exception,
     * including a failure to get the lock, comes out as a DestinationException carrying ID0005.
     */
    void init(ApplicationServiceContext applicationServiceContext, StorageInterface _configurationStorage) throws DestinationException
    {
        // Declared outside the try so the finally block can release it.
        ServerInternalLocking serverInternalLocking = null;
        
        // The same argument is given to lock and unlock so the unlock matches the lock.
        final String lockingArgument = "init";
        
        try
        {
            this.applicationServiceContext = applicationServiceContext;

            // Acquire lock for migration. initiate communication with locking service
            serverInternalLocking = getLockingContext(applicationServiceContext);
            serverInternalLocking.lock(lockNameSpace, lockingArgument, 'X', lockingTimeout);

            // create the storage property entry in case it is not created yet
            if (!Arrays.asList(_configurationStorage.list()).contains(type))
            {
                // First-time defaults for a new type: the configuration-manager storage is active
                // and migration is requested. With these values the migration block takes the
                // encrypted storage as source and the configuration-manager storage as target.
                Properties defaultProperties = new Properties();
                defaultProperties.setProperty("storage", "ConfigurationManagerStorage");
                // request migration from the other repository
                defaultProperties.setProperty("storage.migrate", "true");
                _configurationStorage.add(type,defaultProperties);
            }
        
            // Read back even just after add, so new and existing entries follow one path; changes
            // to this object are saved only by the update at the end.
            Properties configurationProperties = _configurationStorage.get(type);
            
            // Both storages are always built, because migration may need the inactive one as
            // source or target.
            EncryptedStorage encryptedStorage = new EncryptedStorage();
            Properties initPropertiesEncryptedStorage = new Properties();
            
            // This storage is used as a temporal migration step.
            if ( "HTTP".equals(type) )
            {
            	// For "HTTP" the encrypted storage uses context "HTTPDST" instead of the type; any
            	// type other than HTTP or WebService gets no storage.context at all.
            	initPropertiesEncryptedStorage.setProperty("storage.context", "HTTPDST");
            }
            if ( "WebService".equals(type) )
            {
                initPropertiesEncryptedStorage.setProperty("storage.context", "WebService");
            }
            encryptedStorage.init(applicationServiceContext,initPropertiesEncryptedStorage);

            // The configuration-manager storage uses the type as its context and marks PASSWORD as
            // a secure property.
            ConfigurationManagerStorage configurationManagerStorage = new ConfigurationManagerStorage();
            Properties initProperties = new Properties();
            initProperties.setProperty("storage.context", type);
            initProperties.setProperty("secure.properties", "PASSWORD");
            configurationManagerStorage.init(applicationServiceContext,initProperties);
            
            // A missing key counts as "ConfigurationManagerStorage"; any other value, such as
            // "EncryptedStorage", selects the encrypted storage.
            if (configurationProperties.getProperty("storage", "ConfigurationManagerStorage").equals("ConfigurationManagerStorage"))
            {
                storage = configurationManagerStorage;
            }
            else
            {
                storage = encryptedStorage;
            }
            
            // Temporal migration to HTTP
            if ( "HTTP".equals(type)
                    && configurationProperties.getProperty("HTTPDST2HTTPMigration","false").equals("false") )
            {
                // HTTP only: a one-time move of entries from the configuration-manager context
                // "HTTPDST" into the "HTTP" context. The flag becomes "true" only when migrateData
                // completes; after an exception it stays "false", so the next init tries again.
                try
                {
                	// define temporary HTTPDST storage
                    ConfigurationManagerStorage HTTPDSTconfigurationManagerStorage = new ConfigurationManagerStorage();
                    Properties HTTPDSTinitProperties = new Properties();
                    HTTPDSTinitProperties.setProperty("storage.context", "HTTPDST");
                    HTTPDSTinitProperties.setProperty("secure.properties", "PASSWORD");
                    HTTPDSTconfigurationManagerStorage.init(applicationServiceContext,HTTPDSTinitProperties);
                
                	migrateData(HTTPDSTconfigurationManagerStorage,configurationManagerStorage);

                	// set migration config flag
                    configurationProperties.setProperty("HTTPDST2HTTPMigration", "true");
                }
                catch(Exception ex)
                {
                	// Logged only; init carries on with the storage already chosen.
                	LOCATION.catching(this.CATEGORY,ex);
                }
                               
            }
            
            
            // Runs only when migration is requested and no failure has been recorded. Once
            // storage.migration.failed is "true", later inits skip the migration until that value
            // is changed in the configuration entry.
            if (configurationProperties.getProperty("storage.migrate", "false").equals("true")
                    && configurationProperties.getProperty("storage.migration.failed", "false").equals("false"))
            {
                try
                {
                    StorageInterface sourceStorage = null;
                    StorageInterface destinationStorage = null;
                    
                    // The source is always the inactive storage. With
                    // "ConfigurationManagerStorage" active, entries flow from encrypted to
                    // configuration-manager; otherwise they flow the other way.
                    if (configurationProperties.getProperty("storage", "ConfigurationManagerStorage").equals("ConfigurationManagerStorage"))
                    {
                        sourceStorage = encryptedStorage;
                        destinationStorage = configurationManagerStorage;                     
                    }
                    else
                    {
                        sourceStorage = configurationManagerStorage;
                        destinationStorage = encryptedStorage;
                    }
                    migrateData(sourceStorage,destinationStorage);

                    // set migration config flag
                    configurationProperties.setProperty("storage.migrate", "false");
                }
                catch(Exception ex)
                {
                    LOCATION.catching(this.CATEGORY,ex);
                    // Records the failure and leaves storage.migrate at "true".
                    configurationProperties.setProperty("storage.migration.failed", "true");                	
                }
            }
            
            
            // After a recorded failure, from this run or an earlier one, the active storage
            // becomes the migration source. migrateData removes nothing from the source until
            // every entry has been copied, so a failure during copying leaves the source holding
            // all its entries.
            if (configurationProperties.getProperty("storage.migration.failed", "false").equals("true"))
            {
                if (configurationProperties.getProperty("storage", "ConfigurationManagerStorage").equals("ConfigurationManagerStorage"))
                {
                    storage = encryptedStorage;
                    configurationProperties.getProperty("storage", "EncryptedStorage");
                }
                else
                {
                    storage = configurationManagerStorage;
                    configurationProperties.getProperty("storage", "ConfigurationManagerStorage");
                }
            }
            // Saves the flags changed above under the type key, for example storage.migrate
            // "false" after a successful migration.
            _configurationStorage.update(type, configurationProperties);
        }
        catch(Exception ex)
        {
        	IDMessage message = DestinationMessage.ID0005_DESTINATION_PROVIDER_INIT_EXCEPTION.create(ex.getMessage());        	
            throw new DestinationException(message,ex);
        }
        finally
        {
            // Unlock errors are logged rather than thrown, so they do not replace the result of
            // init or its exception.
            try
            {
                serverInternalLocking.unlock(lockNameSpace, lockingArgument, 'X');
            }
            catch (TechnicalLockException e1)
            {
                LOCATION.catching(CATEGORY, e1);
            }
            catch (IllegalArgumentException e1)
            {
                LOCATION.catching(CATEGORY, e1);
            }
        }
        return;
    }

    /**
     * Copies every source entry to the target, updating names that already exist there and adding
     * the rest. Removal from the source starts only after all copies have succeeded, so an
     * exception while copying propagates with nothing deleted. Each removal failure is logged on
     * its own, so one failure does not stop the others.
     */
    private void migrateData(StorageInterface sourceStorage, StorageInterface destinationStorage) throws IOException, RemoteException, TechnicalLockException, LockException, TechnicalLockException, IllegalArgumentException
    {
        // Keyed by destination name, so a name is removed only once even if it appears twice.
        HashMap deletedEntries = new HashMap();
        
        // read the current entries in the new location
        List existingEntriesList = Arrays.asList(destinationStorage.list());
        for(int entryIndex=0; entryIndex < sourceStorage.list().length;entryIndex++)
        {
            String destinationName = sourceStorage.list()[entryIndex];
            Properties destinationData = sourceStorage.get(destinationName);
            
            // Checked against the target's list captured before the loop, not against entries
            // added during it.
            if (existingEntriesList.contains(destinationName))
            {
                // update an exisiting entry
                destinationStorage.update(destinationName,destinationData);
            }
            else
            {
                // add a new entry
                destinationStorage.add(destinationName,destinationData);
            }
            // Collects names here so deletion waits until the copy loop has finished.
            deletedEntries.put((destinationName),(destinationData));
        }   
        
        // remove the migrated destinations from the source storage
        Iterator keyIterator = deletedEntries.keySet().iterator();
        while (keyIterator.hasNext())
        {
            String dstName = (String) keyIterator.next();
            try
            {
                sourceStorage.remove(dstName);
            }
            catch(Exception ex)
            {
                LOCATION.catching(CATEGORY,ex);
            }
        }
    }
    
    
    /**
     * Locking
     *  
     * @param serviceContext 
     * @return ServerInternalLocking
     * @throws TechnicalLockException
     * @throws IllegalArgumentException
     */
    private ServerInternalLocking getLockingContext(ApplicationServiceContext serviceContext) throws TechnicalLockException,
            TechnicalLockException, IllegalArgumentException
    {
        // Created once per factory. The first call casts the context to ServiceContext and fails
        // with ClassCastException if it is not one.
        if(_serverInternalLocking == null)
        {
            lockingContext = ((ServiceContext) serviceContext).getCoreContext().getLockingContext();
            _serverInternalLocking = lockingContext.createServerInternalLocking(lockNameSpace, lockDescription);
        }
        return _serverInternalLocking;
    }    
    
    
    public String getType()
    {
        return type;
    }
    
    /**
     * "keystore" returns a Hashtable from view name to key aliases. "editor" returns a panel class
     * name for HTTP or WebService. Any other request, or "editor" for another type, returns null.
     */
    public Object getUIMetaData(Object data) throws DestinationException
    {
        if ("keystore".equals(data))
        {
            return getKeystoreViews();
        }
        if ("editor".equals(data))
        {
        	if ( "HTTP".equals(type) )
        	{
				return "com.sap.security.core.server.destinations.gui.HTTPDestinationPanel";
        	}
        	if ( "WebService".equals(type) )
        	{
				return "com.sap.security.core.server.destinations.gui.WebServiceDestinationPanel";
        	}
        }
        return null;
    }
    
    public Destination createDestination()
    {
    	// Returned without calling init, so it holds whatever defaults HTTPDestinationImpl gives
    	// it.
    	HTTPDestinationImpl dst = new HTTPDestinationImpl();
    	return dst;
    }

    public Destination createDestination(Object data)
    {
    	HTTPDestinationImpl dst = new HTTPDestinationImpl();
    	// For data that is not Properties, including null, the destination is returned without
    	// init or properties; for Properties, init runs with an empty set before the data is
    	// handed over.
    	if (data instanceof Properties)
    	{
    		dst.init(applicationServiceContext, new Properties());
			dst.setDestinationProperties((Properties)data);
    	}
    	return dst;
    }
    
    public StorageInterface getDestinationStorage()
    {
        return storage;
    }
    
    /**
     * Maps each keystore view except "securestorage" (compared case-insensitively) to its aliases
     * that are key entries; aliases that are not key entries are left out. Errors are logged and
     * whatever was collected is returned, so this path does not throw.
     */
    private Hashtable getKeystoreViews() throws DestinationException
    {
    	// list of keystore views that contain key aliases
        Hashtable viewNameAliasNameHashtable = new Hashtable();
        final String method = "getKeystoreViews";
        LOCATION.entering(method);
        try
        {
            KeystoreManager km = (KeystoreManager) ((ServiceContainerContext)applicationServiceContext.getContainerContext()).getObjectRegistry().getServiceInterface("keystore");
            String[] views = km.getKeystoreViewAliases();
            for(int i=0;i<views.length;i++)
            {
                if (!views[i].toLowerCase().equals("securestorage")) // skip the secure storage view
                {
                    List aliasList = new ArrayList();
                    // Registered before its keystore is read, so a view whose keystore fails to
                    // load still appears, with the aliases gathered before the failure or none.
                    viewNameAliasNameHashtable.put(views[i], aliasList);
                    try
                    {
                        KeyStore ks = km.getKeystore(views[i]);
                        Enumeration e = ks.aliases();
                        while ( e.hasMoreElements() )
                        {
                            String aliasName = (String)e.nextElement();
                            boolean isKey = ks.isKeyEntry(aliasName);
                            if ( isKey )
                            {
                                aliasList.add(aliasName);
                            }
                        }
                    }
                    catch(Exception ex) { }

                }
            }
        }
        catch(Exception ex)
        {
        	IDMessage message = DestinationServiceImplMessage.ID0200_ERROR_READING_KEYSTORE_VIEWS.create(ex.getMessage());        	
        	DestinationServiceImplMessage.ID0200_ERROR_READING_KEYSTORE_VIEWS_log(message,LOCATION,method,ex);            
        }
        return viewNameAliasNameHashtable;
    }

    /**
     * Loads the stored properties, builds the destination, refuses "Logon Ticket" authentication,
     * then opens the URL and requires response 200. A 404 leads to "Received HTTP response 404",
     * wrapped in ID0006. A 200 with an HTML page yields "HTTP GET response code 200\nContent type
     * text/html".
     */
    public PingResult ping(String destinationName) throws DestinationException
    {
    	HTTPDestination dst=null;
        try
        {
        	Properties destinationProperties = getDestinationStorage().get(destinationName);
        	// The cast holds because createDestination always returns an HTTPDestinationImpl.
        	dst = (HTTPDestination)createDestination(destinationProperties);
        }
        catch(Exception ex)
        {
        	IDMessage message = DestinationMessage.ID0006_DESTINATION_PING_EXCEPTION.create(ex.getMessage());
            throw new DestinationException(message,ex);
        }
        
        // Refused before any connection is opened; the exception carries ID0007 and no cause.
        if ( "Logon Ticket".equals(dst.getAuthenticationType()) )
        {
        	IDMessage message = DestinationMessage.ID0007_DESTINATION_PING_SSO2_EXCEPTION.create();
            throw new DestinationException(message,null);
        }
        try
        {
            HttpURLConnection httpConnection = dst.getURLConnection();          
            String contentType = httpConnection.getContentType();
            int responseCode = httpConnection.getResponseCode();
            
            try
            {
                // The body stream is closed only to release the connection. HttpURLConnection
                // throws IOException here for error codes, and that exception is logged so the
                // response code check below reports the failure.
                httpConnection.getInputStream().close();
            }		
            catch(IOException e)
            {
                LOCATION.catching(e);
            }
            // Only 200 counts as success; codes such as 204 or 302 are reported as failures.
            if ( responseCode != HttpURLConnection.HTTP_OK )
            {                    	
                throw new Exception("Received HTTP response "+responseCode);
            }
            
            return new PingResultImpl("HTTP GET response code "+responseCode+"\nContent type "+contentType);          	
        }
        catch(Exception ex)
        {
        	IDMessage message = DestinationMessage.ID0006_DESTINATION_PING_EXCEPTION.create(ex.getMessage());
            throw new DestinationException(message,ex);
        }
    }

}
