/*
 * Keeps a registry of destination providers keyed by destination type. Reads, ad hoc and empty
 * creation, store, update, remove, listing, ping and UI-metadata requests go to the provider
 * registered for the requested type, whose own storage holds the destination properties. Most
 * public entry points first call checkAuthorization, which does nothing until
 * setEnableAuthorizationCheck(true) turns it on and seeds the roles it checks. Provider
 * registration and role seeding each take an exclusive lock from one lazily created server
 * internal lock in the same namespace. Destinations that need tickets are filled from the caller's
 * thread security session, and audit messages name the caller via getPrinipalName.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.frame.core.thread.ClientThreadContext;
import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.frame.state.ManagementListener;
import com.sap.engine.interfaces.security.ModificationContext;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.security.core.server.destinations.api.ConfigurationException;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationMessage;
import com.sap.security.core.server.destinations.api.PingResult;
import com.sap.security.core.server.destinations.api.TicketDestination;
import com.sap.security.core.server.destinations.io.ConfigurationManagerStorage;
import com.sap.security.core.server.destinations.io.StorageInterface;
import com.sap.security.core.server.jaas.SAPAuthenticationAssertionTicket;
import com.sap.security.core.server.jaas.SAPLogonTicketCredential;
import com.sap.security.core.server.jaas.SAPLogonTicketHelper;
import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.ticket.imp.Ticket;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.rmi.RemoteException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.security.auth.Subject;

/**
 *  DestinationServiceImpl contains the implementation of the destination service
 */
public abstract class DestinationServiceImpl {
  
  /**
   * Maps a destination type string to the AbstractDestinationProviderFactory registered for it. An
   * entry is added only after that provider's init returned, and each public lookup by type treats
   * a missing key as an unknown type.
   */
  private HashMap providerHashmap = new HashMap();
  ManagementListener           managementListener;
  /**
   * Set once in the constructor. It is cast to ServiceContext wherever thread, locking or security
   * contexts are needed, so the object passed in must implement that interface too.
   */
  ApplicationServiceContext    applicationServiceContext = null;
  
  static final Location LOCATION = Location.getLocation(com.sap.security.core.server.destinations.service.DestinationServiceImpl.class);
  final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "destinations");
  /**
   * Checked with beInfo() to gate the audit entries written by getDestination and
   * createDestination(type, data); the remove, update and store audits are logged without this
   * check.
   */
  final Category AUDITCATEGORY = Category.getCategory(Category.SYS_SECURITY, "destinations");

  /**
   * Compared by exact equality with each logon ticket credential's mechanism type in
   * getSSO2SecurityToken. The next constant extends this one by one further component, so a prefix
   * test would confuse the two, while equals keeps them apart.
   */
  private final String OID_SSO2 = "1.3.6.1.4.1.694.2.1.3";
    private final String OID_ASSERTION_TICKET = "1.3.6.1.4.1.694.2.1.3.1";  
    
  private StorageInterface configurationStorage = null;

  /**
   * Namespace used both for creating the internal locking object and for every lock call. The lock
   * argument is init.<type> for provider registration and init.roles for role seeding.
   */
  private String lockNameSpace = "[destinations:init]";   
  private String lockDescription="internal lock set during initilialization";  
  private LockingContext lockingContext = null;
  /**
   * Passed as the timeout to each lock call in this class.
   */
  private int lockingTimeout = 30000;
  /**
   * Stays false until setEnableAuthorizationCheck(true) is called; while false, checkAuthorization
   * returns at once and every caller passes.
   */
  private boolean enableAuthorizationCheck = false;
 
  /**
   * Cached by getLockingContext after the first call, so later lock requests reuse one
   * ServerInternalLocking.
   */
  private ServerInternalLocking      _serverInternalLocking = null;
  /**
   * Name of the policy configuration that holds the two roles below. setEnableAuthorizationCheck
   * registers it if absent, and checkAuthorization looks roles up in it.
   */
  private String policyName="service.destinations";
  private String accessRoleName="AccessDestinations";
  private String modifyRoleName="ModifyDestinations";   



  /**
   * create a new DestinationServiceImpl
   *
   * @param <code>Context</code>
   * @param <code>ApplicationServiceContext</code>
   *
   * @exception       ConfigurationException thrown if the configuration storage cannot be initialized
   * @exception       <code>RemoteException</code>
   */   
  public  DestinationServiceImpl(Context ctx, ApplicationServiceContext context)
    throws ConfigurationException, RemoteException {
    // Creating the service initialises the shared configuration storage. Any exception from init
    // propagates, and the service is not created.
    String method = "DestinationServiceImpl";
    LOCATION.entering(method);
    this.applicationServiceContext = context; 

    // configuration storage
    configurationStorage = new ConfigurationManagerStorage();
    // The storage is initialised against the configuration context. The same instance is later
    // handed to each provider's init, and it also holds the roles marker entry used by
    // setEnableAuthorizationCheck.
    Properties initProperties = new Properties();
    initProperties.setProperty("storage.context", "configuration");
    configurationStorage.init(context, initProperties);

    LOCATION.exiting();    
  }

  /**
   *
   * Call this method to add a new DestinationProvider 
   * @param <code>AbstractDestinationProviderFactory</code>
   *
   */
  public void registerDestinationProvider(AbstractDestinationProviderFactory destinationProvider) {

    // A type that is already registered is ignored without error, so the first factory registered
    // for a type stays in effect.
    if (providerHashmap.get(destinationProvider.getType()) != null) {
      return;
    }

    ServerInternalLocking iLocking=null;

    // Example: a provider whose getType() returns HTTP locks the argument init.HTTP, so concurrent
    // initialisations of that same type wait on one lock.
    String lockingArgument="init."+destinationProvider.getType();

    try {

      // get internal lock
      iLocking = this.getLockingContext(applicationServiceContext);
      iLocking.lock(lockNameSpace,lockingArgument,'X',lockingTimeout);
      
      // init the handler 
      destinationProvider.init(applicationServiceContext, configurationStorage);
      // register the provider for its type
      providerHashmap.put(destinationProvider.getType(), destinationProvider);
      
    } catch (Exception exm) {
      // Any failure from locking, init or registration is only logged. The caller gets no
      // exception, and if init threw, the put never ran and the type stays unregistered.
      LOCATION.catching(CATEGORY, exm);
    } finally {
      // Unlock is attempted whenever the locking object was obtained, even if lock() itself
      // failed. Unlock errors are logged, not thrown, so they do not replace the registration
      // outcome.
      try {
        if (iLocking != null) {
          iLocking.unlock(lockNameSpace,lockingArgument,'X');
        }
      } catch (TechnicalLockException e) {
        LOCATION.catching(CATEGORY, e);
      } catch (IllegalArgumentException e) {
        LOCATION.catching(CATEGORY, e);
      }
    }
  }
  
  
 /**
  * Retrieves a singe destination 
  * 
  * @param <code>String</code> Type of requested destination
  * @param <code>String</code> Name of requested destination
  * @exception      DestinationException thrown if you try to get a non-existent Destination-Type 
  *                 or a destination cannot be created
  *
  */ 
  public Destination getDestination(String type, String name) throws DestinationException
  {
    Properties          destinationProperties = null;
    String              method = "getDestination";
         
    LOCATION.entering(method);

    // check authorization
    this.checkAuthorization(this.accessRoleName);

    // An unknown type is rejected with ID0000 before any storage access. Because the authorization
    // check above throws first, an unauthorized caller is stopped before the type is even looked
    // up.
    if(providerHashmap.get(type) == null) {
      LOCATION.exiting();
      throw new DestinationException(DestinationMessage.ID0000_NO_SUCH_DESTINATION_TYPE.
                                                          create(type),null);
    }
    try {
      AbstractDestinationProviderFactory
        destinationProvider = 
        (AbstractDestinationProviderFactory) providerHashmap.get(type);
      // get the properties
      StorageInterface storageInterface=destinationProvider.getDestinationStorage();
      // The stored properties for this name are read from the provider's own storage and turned
      // into a Destination by the provider.
      destinationProperties = storageInterface.get(name);

      Destination destination = destinationProvider.createDestination(destinationProperties);

      // The name comes from the argument, so the returned destination carries the lookup name
      // whatever the stored properties hold.
      destination.setName(name);
      
      if (this.AUDITCATEGORY.beInfo()) {
        IDMessage auditMessage = DestinationServiceImplMessage.ID1000_AUDIT_GET_DESTINATION.
          create(name,type, getPrinipalName());
        DestinationServiceImplMessage.
          ID1000_AUDIT_GET_DESTINATION_log(auditMessage, LOCATION, method, null);
      }

      // A logon ticket requirement is met with the caller's assertion ticket if the subject holds
      // one, and otherwise with the SSO2 logon ticket. For example, a subject holding both gives
      // the assertion ticket as login ticket. An assertion ticket requirement instead gets a newly
      // created ticket for the destination's system id and client, which is null when creation
      // fails.
      if (destination instanceof TicketDestination) {
        TicketDestination ticketDst = (TicketDestination) destination;
        //support for login tickets in destinations
        if (ticketDst.requireLogonTicket()) {
          String[] tokens = this.getSSO2SecurityToken();
          String assertionTicket = tokens[0];
          String logonTicket = tokens[1];
          if (assertionTicket != null) {
            ticketDst.setLoginTicket(assertionTicket);
          } else {
            ticketDst.setLoginTicket(logonTicket);
          }
        }      
        if (ticketDst.requireAssertionTicket()) {
          String assertionTicket = getAssertionTicket(ticketDst.getDestinationSID(), ticketDst.getDestinationClient()); 
          ticketDst.setAssertionTicket(assertionTicket);
        }        
      }
      
      LOCATION.exiting();

      return destination;
    }
    catch(Exception ex)  {
      IDMessage msg = DestinationServiceImplMessage.
        ID0100_ERROR_READING_DESTINATION.
        create(name,type,ex.getMessage());
      DestinationServiceImplMessage.
        ID0100_ERROR_READING_DESTINATION_log(msg, LOCATION, method, ex);
      LOCATION.catching(CATEGORY, ex);
      DestinationException dstEx = new DestinationException(DestinationMessage.ID0001_NO_DESTNATION_PROPERTIES.
         create(type, name), ex);
      LOCATION.throwing(CATEGORY, dstEx);
      LOCATION.exiting(dstEx);
      throw dstEx;   
    }
  }
  

  /**
   * Creates a Destination of a certain type based on a custom data structure
   * canbe used to create temporary destinations. This does not store the destination
   * maps the data to a destination specific data structure
   *
   * @param <code>String</code> Type of requested destination
   * @param <code>Object</code> data structure represening the destination
   * @exception      DestinationException thrown if you try to get a non-existent Destination-Type 
   *                 or a destination cannot be created
   *
   */ 
  public Destination createDestination(String type, Object data) throws DestinationException
  {    
    Properties          destinationProperties = null;
    String              method = "getDestination";
         
    // Creating from caller-supplied data needs the modify role, unlike getDestination, which needs
    // only the access role. This method writes nothing to storage.
    this.checkAuthorization(this.modifyRoleName);

    LOCATION.entering(method);

    if(providerHashmap.get(type) == null) {
      LOCATION.exiting();
      throw new DestinationException(DestinationMessage.ID0000_NO_SUCH_DESTINATION_TYPE.
                                                          create(type),null);
    }
    try {
      AbstractDestinationProviderFactory
        destinationProvider = 
        (AbstractDestinationProviderFactory) providerHashmap.get(type);
        
      // The provider maps the arbitrary data object to a destination. The name used in the audit
      // message is whatever the provider set on it.
      Destination destination = destinationProvider.createDestination(data);
      
      if (this.AUDITCATEGORY.beInfo()) {
        IDMessage auditMessage = DestinationServiceImplMessage.ID1000_AUDIT_GET_DESTINATION.
          create(destination.getName(), type, getPrinipalName());
        DestinationServiceImplMessage.
          ID1000_AUDIT_GET_DESTINATION_log(auditMessage, LOCATION, method, null);
      }

      if (destination instanceof TicketDestination) {
        TicketDestination ticketDst = (TicketDestination) destination;
        //support for login tickets in destinations
        if (ticketDst.requireLogonTicket() || ticketDst.requireAssertionTicket()) {
          String[] tokens = this.getSSO2SecurityToken();
          String assertionTicket = tokens[0];
          String logonTicket = tokens[1];
          
          if (ticketDst.requireAssertionTicket()) {
            ticketDst.setAssertionTicket(assertionTicket);
          }

          if (ticketDst.requireLogonTicket()) {
            ticketDst.setLoginTicket(logonTicket);
          }
        }      
      }
      
      LOCATION.exiting();

      return destination;

    }
    catch(Exception ex)  {
      IDMessage msg = DestinationServiceImplMessage.
        ID0100_ERROR_READING_DESTINATION.
        create(data,type,ex.getMessage());
      DestinationServiceImplMessage.
        ID0100_ERROR_READING_DESTINATION_log(msg, LOCATION, method, ex);
      LOCATION.catching(CATEGORY, ex);
      DestinationException dstEx = new DestinationException(DestinationMessage.ID0001_NO_DESTNATION_PROPERTIES.
         create(type, data), ex);
      LOCATION.throwing(CATEGORY, dstEx);
      LOCATION.exiting(dstEx);
      throw dstEx;   
    }
  }

  /**
   * returns a List of all registered DestinationTypes
   *
   * @return a List with all registered DestinationTypes
   */
  public List getDestinationTypes()
  {
    String method = "getDestinationTypes";

    try {
      LOCATION.entering(method);
      // An authorization failure is not thrown here. It is logged and an empty list is returned,
      // so callers cannot tell denial apart from having no registered providers.
      this.checkAuthorization(this.accessRoleName);
      
      // The list is a new copy of the key set in HashMap iteration order, so callers can modify it
      // without touching the registry.
      List list = new ArrayList(providerHashmap.keySet());
      LOCATION.exiting(list);
      return list;
    } catch (DestinationException e) {
       LOCATION.catching(e);
       return new ArrayList();
    }     
  }


  /**
   * Returns true if a destination of this type with this name is stored; false also when the
   * names cannot be read.
   */
  public boolean existsDestination(String destinationType, String destinationName) {
    try {
      // Unknown types, storage errors and denied access all surface as DestinationException from
      // getDestinationNames and map to false. The match uses String.equals, so it is exact and
      // case-sensitive.
      return getDestinationNames(destinationType).contains(destinationName);
    } catch (DestinationException e) {
      LOCATION.catching(CATEGORY, e);
      return false;
    }
  }

  /**
   * Returns a list with all destination names for a certain destination type
   *
   * @param destinationType the destination type for which the names are requested
   *
   * @return a List with all destination names for the type
   *
   * @exception DestinationException thrown if error occurred while retriving information
   */
  public List getDestinationNames(String destinationType) throws DestinationException
  {
    String method = "getDestinationNames"; 
    LOCATION.entering(method);
      
    this.checkAuthorization(this.accessRoleName);
      
    if(providerHashmap.get(destinationType) == null) {
        throw new DestinationException(DestinationMessage.ID0000_NO_SUCH_DESTINATION_TYPE.
                                                          create(destinationType),null);
      }
    try {
      AbstractDestinationProviderFactory
        destinationProvider = 
        (AbstractDestinationProviderFactory) providerHashmap.get(destinationType);
      // get the destination names
      StorageInterface storageInterface=destinationProvider.getDestinationStorage();
      // Names are sorted in natural String order, where uppercase precedes lowercase; for example,
      // {b, A, a} becomes [A, a, b]. Any exception in this block is logged and wrapped as ID0003,
      // including a NullPointerException from sorting a null array.
      String[] names = storageInterface.list();

      // sort names before returning ...
      Arrays.sort(names);
      List list = new ArrayList(names.length);
      for (int i=0;i<names.length;i++) {
        list.add(names[i]);
      }
      LOCATION.exiting(list);
      return list;
    }
    catch(Exception ex)  {
      IDMessage msg = DestinationServiceImplMessage.
        ID0102_ERROR_LISTING_DESTINATIONS.
        create(destinationType,ex.getMessage());
      DestinationServiceImplMessage.
        ID0102_ERROR_LISTING_DESTINATIONS_log(msg, LOCATION, method, ex);
      DestinationException dex = new DestinationException(DestinationMessage.ID0003_DESTINATION_LIST_EXCEPTION.
                                                          create(destinationType), ex);
      LOCATION.exiting(dex);
      throw dex;

    }
  }


  /**
   * Creates a new destination of the given type
   *
   */
  public Destination createDestination(String destinationType) throws DestinationException
    {
      String method = "createDestination";
      // Needs the modify role. The destination from the provider's no-argument factory is returned
      // as is, and this method writes nothing to storage.
      this.checkAuthorization(this.modifyRoleName);

      LOCATION.entering(method);

      if(providerHashmap.get(destinationType) == null) {
        throw new DestinationException(DestinationMessage.ID0000_NO_SUCH_DESTINATION_TYPE.
                                                          create(destinationType),null);
      }
      try {
        AbstractDestinationProviderFactory
          destinationProvider = 
          (AbstractDestinationProviderFactory) providerHashmap.get(destinationType);
        Destination destination = destinationProvider.createDestination();
        LOCATION.exiting();
        return destination;
      } catch (Exception ex) {
        IDMessage msg = DestinationServiceImplMessage.
          ID0101_ERROR_INSTANTIATING_DESTINATION.
          create("",destinationType, ex.getMessage());
        DestinationServiceImplMessage.
          ID0101_ERROR_INSTANTIATING_DESTINATION_log(msg, LOCATION, method, ex);
        DestinationException dex = new DestinationException(DestinationMessage.
                                                            ID0002_DESTINATION_INSTANTIATION_EXCEPTION.
                                                            create(destinationType),ex);
        LOCATION.exiting(dex);
        throw dex;
      }
      
    }



    /**
     * Removes a certain destination for a certain destination type
     *
     * @param type the destination type for which the destination should be removed
     * @param name the name of the destination to be removed
     * @exception DestinationException thrown if error occurred while removing the destination
     */
    public void removeDestination(String type, String name) throws DestinationException
    {
      String method = "removeDestination";
      LOCATION.entering(method);

      this.checkAuthorization(this.modifyRoleName);

      
      if(providerHashmap.get(type) == null) {
        throw new DestinationException(DestinationMessage.ID0000_NO_SUCH_DESTINATION_TYPE.
                                                          create(type),null);
      }
      
      AbstractDestinationProviderFactory
        destinationProvider = 
        (AbstractDestinationProviderFactory) providerHashmap.get(type);
      // The storage lookup happens outside the try, so only the remove call and the audit log are
      // wrapped. The ID1002 audit is written only after remove returned without an exception.
      StorageInterface storageInterface=destinationProvider.getDestinationStorage();
      
      try {
        storageInterface.remove(name);
        IDMessage msg = DestinationServiceImplMessage.
          ID1002_AUDIT_DELETE_DESTINATION.create(name,type,getPrinipalName());
        DestinationServiceImplMessage.
          ID1002_AUDIT_DELETE_DESTINATION_log(msg, LOCATION, method, null);
        LOCATION.exiting();
      }
      catch(Exception ex)  {
        IDMessage msg = DestinationServiceImplMessage.
          ID0103_ERROR_REMOVE_DESTINATION.
          create(name,type,ex.getMessage());
        DestinationServiceImplMessage.
          ID0103_ERROR_REMOVE_DESTINATION_log(msg, LOCATION, method, ex);
        // Remove failures are rethrown with ID0030, carrying type, name and the cause message,
        // rather than with the ID0103 message that was just logged.
        DestinationException dex = new DestinationException(DestinationServiceImplMessage.
                                                            ID0030_DESTINATION_IO.create(type,name,ex.getMessage()), 
                                                            ex);
        LOCATION.exiting(dex);
        throw dex;
      }

    }




    /**
     * Updates a certain destination for a certain destination type
     *
     * @param type the destination type for which the destination should be updated
     * @param destination the destination to be updated
     * @exception DestinationException thrown if error occurred while updating the destination
     */
    public void updateDestination(String type, Destination destination) throws DestinationException
    {
      String method = "updateDestination";
      LOCATION.entering(method);

      this.checkAuthorization(this.modifyRoleName);

      if(providerHashmap.get(type) == null) {
        throw new DestinationException(DestinationMessage.ID0000_NO_SUCH_DESTINATION_TYPE.
                                                          create(type),null);
      }

      // A null destination fails here with a NullPointerException, before storage is touched and
      // outside the wrapping try below.
      destination.getName();
      
      AbstractDestinationProviderFactory
        destinationProvider = 
        (AbstractDestinationProviderFactory) providerHashmap.get(type);
      StorageInterface storageInterface=destinationProvider.getDestinationStorage();
      
      try {
        // update replaces the properties stored under the destination's own name, and the audit
        // entry follows only a successful update. Failures are rethrown carrying the same ID0104
        // message that was logged.
        storageInterface.update(destination.getName(), 
                                destination.getDestinationProperties());
        IDMessage msg = DestinationServiceImplMessage.
          ID1001_AUDIT_UPDATE_DESTINATION.create(destination.getName(),type,getPrinipalName());
        DestinationServiceImplMessage.
          ID1001_AUDIT_UPDATE_DESTINATION_log(msg, LOCATION, method, null);

        LOCATION.exiting();
      }catch(Exception ex) {
        IDMessage msg = DestinationServiceImplMessage.
        ID0104_ERROR_UPDATE_DESTINATION.create(destination.getName(),type,ex.getMessage());
        DestinationServiceImplMessage.
        ID0104_ERROR_UPDATE_DESTINATION_log(msg, LOCATION, method, ex);
        DestinationException dex = new DestinationException(msg,ex);
        LOCATION.exiting(dex);
        throw dex;
      }
    }


    /**
     * This is called by the container to register itself as ManagementListener 
     * of the service
     */
    public void registerManagementListener(ManagementListener ml)
    {
    String method = "registerManagementListener";
    LOCATION.entering(method);
    this.managementListener = ml; 
    LOCATION.exiting();
    }


    /**
     * Stores a destination 
     *
     * @param type the destination type
     * @param destination the destination
     *
     * @exception DestinationException exception when storing the destination
     * @exception RemoteException RemoteException exception when storing the destination
     */
    public void storeDestination(String type, Destination destination)
      throws DestinationException, RemoteException {
    
      String method = "storeDestination";
      LOCATION.entering(method);

      this.checkAuthorization(this.modifyRoleName);      
      
      if(providerHashmap.get(type) == null) {
        throw new DestinationException(DestinationMessage.ID0000_NO_SUCH_DESTINATION_TYPE.
                                       create(type),null);
      }

      destination.getName();
      
      AbstractDestinationProviderFactory
        destinationProvider = 
        (AbstractDestinationProviderFactory) providerHashmap.get(type);
      StorageInterface storageInterface=destinationProvider.getDestinationStorage();
      
      try {
        // Uses add rather than update, so this is the path for new entries, while
        // updateDestination replaces existing ones.
        storageInterface.add(destination.getName(), 
                             destination.getDestinationProperties());
        IDMessage msg = DestinationServiceImplMessage.
          ID1003_AUDIT_STORE_DESTINATION.create(destination.getName(),type,getPrinipalName());
        DestinationServiceImplMessage.
          ID1003_AUDIT_STORE_DESTINATION_log(msg, LOCATION, method, null);

        LOCATION.exiting();
      }catch  (IllegalArgumentException ex)  {
        IDMessage msg = DestinationServiceImplMessage.
          ID0021_STORAGE__ERROR.create(type, ex.getMessage());
        DestinationServiceImplMessage.ID0021_STORAGE__ERROR_log(msg, LOCATION, method, ex);
        DestinationException dex = new DestinationException(msg,ex);
        LOCATION.exiting(dex);
        throw dex;
              
      }catch(Exception ex) {
        IDMessage msg = DestinationServiceImplMessage.
          ID0105_ERROR_STORE_DESTINATION.create(destination.getName(),type,ex.getMessage());
        DestinationServiceImplMessage.
          ID0105_ERROR_STORE_DESTINATION_log(msg, LOCATION, method, ex);
        DestinationException dex = new DestinationException(msg,ex);
        LOCATION.exiting(dex);
        throw dex;
      }
    }



    /**
     * Returns all possible keystore views and aliases
     *
     * @return a hastable where the view name is the key and the value is a list of aliasNames
     * @exception DestinationException thrown if the caller is not authorized
     *
     */
    public Hashtable getKeystoreViews() throws DestinationException, RemoteException {
      Hashtable viewNameAliasNameHashtable = new Hashtable();
      String method = "getKeystoreViews";
      LOCATION.entering(method);
      
      // An unauthorized caller gets the DestinationException here instead of the table.
      this.checkAuthorization(this.accessRoleName);
      
      try {
      } catch (Exception ex) {
        IDMessage msg = DestinationServiceImplMessage.ID0200_ERROR_READING_KEYSTORE_VIEWS.create(ex.getMessage());
        DestinationServiceImplMessage.ID0200_ERROR_READING_KEYSTORE_VIEWS_log(msg ,
                                                                              LOCATION, 
                                                                              method, 
                                                                              ex);
      }
      
      return viewNameAliasNameHashtable;
    }

    
    /**
     *  returns the UI meta data of the provider for the given destination type.
     */
    public Object getUIMetaData(String type, Object clientBaseURL)
      throws DestinationException {
      
      String method = "getUIMetaData";

      LOCATION.entering(method);
      
      this.checkAuthorization(this.accessRoleName);
      
      if(this.providerHashmap.get(type) == null) {
        throw new DestinationException(DestinationMessage.ID0000_NO_SUCH_DESTINATION_TYPE.
                                                          create(type),null);
      } 

      AbstractDestinationProviderFactory
        destinationProvider = 
        (AbstractDestinationProviderFactory) providerHashmap.get(type);
        
      // The provider's result, and any exception it throws, pass through unwrapped and unlogged.
      // clientBaseURL is handed over as given.
      return destinationProvider.getUIMetaData(clientBaseURL);
    }
    
    private String[] getSSO2SecurityToken() {
          // Returns a two-element array built from the private credentials of the current thread's
          // security session. Index 0 holds the assertion ticket and index 1 the SSO2 logon
          // ticket, each decoded with the platform default charset. A missing thread context, a
          // missing security object or any exception yields {null, null}, so callers can index the
          // result without a null check.
          String method = "getSSO2SecurityToken";
          LOCATION.entering(method);
          ThreadContext currentThreadContext = null;
         
          try {
              // The stored application context is cast to ServiceContext to reach the core thread
              // system.
              ServiceContext       context                 = (ServiceContext) this.applicationServiceContext;
              currentThreadContext = context.getCoreContext().getThreadSystem().getThreadContext();                

              if (currentThreadContext == null) {
                LOCATION.exiting();
                return new String[] {null, null};                
              } 

              ClientThreadContext clientThreadContext = (ClientThreadContext) currentThreadContext;
              SecurityContextObject securityContextObject = (SecurityContextObject) clientThreadContext.getContextObject("security");

              if (securityContextObject == null) {
                LOCATION.exiting();
                return new String[] {null, null};
              } 
        
              SecuritySession session = securityContextObject.getSession();

              // A session without a principal makes this line throw, which ends in the catch below
              // and yields {null, null}.
              session.getPrincipal().getName();
              Subject subject = session.getSubject();


              byte[] ssoToken = null;
              byte[] assertionTicket = null;

              Set privateCredentials = subject.getPrivateCredentials();
              Iterator iterator = privateCredentials.iterator();
        
              // If the subject carries several credentials of one mechanism type, the last one the
              // set iterator returns wins. Credentials of other classes are skipped.
              while (iterator.hasNext()) {

              Object subObject = iterator.next();
                if (subObject instanceof SAPLogonTicketCredential) {
                  SAPLogonTicketCredential ltc = (SAPLogonTicketCredential) subObject;
                    

                  if (OID_ASSERTION_TICKET.equals(ltc.getMechType())) {
                    assertionTicket = ltc.getCredentialData();                      
                  } 

                  if (OID_SSO2.equals(ltc.getMechType())) {
                    ssoToken = ltc.getCredentialData();                      
                  }                    
                }
              }
                // index 0: assertion ticket, index 1: logon ticket
                String[] result = new String[2];
                if (assertionTicket != null) {
                  result[0] = new String(assertionTicket);
                }

                if (ssoToken != null) {
                  result[1] = new String(ssoToken);
                }
               
                LOCATION.exiting(); 
                return result;
        
          } catch (Exception ex) {             
            IDMessage msg=DestinationServiceImplMessage.ID0300_ERROR_READING_SSO2.create(ex.getMessage());
            DestinationServiceImplMessage.ID0300_ERROR_READING_SSO2_log(msg,LOCATION,"getSSO2SecurityToken",ex);
          }
          LOCATION.exiting();
          return new String[] {null, null};
    }

    protected String getAssertionTicket(String targetSID, String targetClient) {


      try {
        
        // Creates a new assertion ticket for the target system id and client on behalf of the
        // current caller. It returns null when there is no thread context, security object,
        // session or principal name, or when creation fails, in which case the failure is logged.
        ServiceContext       context                 = (ServiceContext) this.applicationServiceContext;
        ThreadContext currentThreadContext = context.getCoreContext().getThreadSystem().getThreadContext();                

        if (currentThreadContext != null) {

          ClientThreadContext clientThreadContext    = (ClientThreadContext) currentThreadContext;
          SecurityContextObject securityContextObject = (SecurityContextObject) clientThreadContext.getContextObject("security");
            
          if (securityContextObject != null) {
            SecuritySession secSession   =  securityContextObject.getSession();
            if (secSession != null) {
              String userName = secSession.getPrincipal().getName();
              if (userName != null) {

                // The privileged call runs under a context built from an empty protection-domain
                // array plus the current domain combiner. This way the protection domains of the
                // calling code do not limit ticket creation, while the combiner stays in effect.
                AccessControlContext acc = new AccessControlContext(new AccessControlContext(new ProtectionDomain[0]), AccessController.getContext().getDomainCombiner());

                String assertionTicket = (String) AccessController.doPrivileged(new GetAssertionTicketInternalPrivilegedAction(targetSID, targetClient), acc); 
                return assertionTicket;
              }
            }          
          }
        }
      } catch (Exception ex) {
        LOCATION.catching(CATEGORY, ex);
        IDMessage msg =AssertionTicketRetrieverMessage.ID0001_OBTAIN_ASSERTION_TICKET.create(ex.getMessage());
        AssertionTicketRetrieverMessage.ID0001_OBTAIN_ASSERTION_TICKET_log(msg, LOCATION, "getAssertionTicket", ex);
      }
      return null;          
    }

  /**
   * Wraps ticket creation so it can run through AccessController.doPrivileged. run returns the
   * ticket's getTicket() value, which getAssertionTicket casts to String.
   */
  class GetAssertionTicketInternalPrivilegedAction implements PrivilegedExceptionAction {    
               
        String targetSID = null;
        String targetClient = null;
        GetAssertionTicketInternalPrivilegedAction(String targetSID, String targetClient) {
            this.targetClient = targetClient;
            this.targetSID = targetSID;
        }

        public Object run() throws Exception {
        
            SAPAuthenticationAssertionTicket aTicket = SAPLogonTicketHelper.createAssertionTicket(targetSID, targetClient);
            // The assertion ticket is cast to the Ticket implementation to read its value. Checked
            // exceptions come back wrapped in PrivilegedActionException and unchecked ones
            // propagate directly; in both cases getAssertionTicket logs them and returns null.
            return ((Ticket)aTicket).getTicket();
        }
        
    }

    
    
    private String getPrinipalName() {

      String method="getPrinipalName";
      // Any failure along this chain, such as a null thread context or a missing security object,
      // gives the placeholder Unknown, so audit and authorization messages still get a caller
      // name.
      LOCATION.entering(method);
      try {
        ServiceContext       context                 = (ServiceContext) this.applicationServiceContext;
        ThreadContext currentThreadContext = context.getCoreContext().getThreadSystem().getThreadContext();                
            
        ClientThreadContext clientThreadContext    = (ClientThreadContext) currentThreadContext;
        SecurityContextObject securityContextObject = (SecurityContextObject) clientThreadContext.getContextObject("security");
        
        SecuritySession session      = securityContextObject.getSession();
        String name = session.getPrincipal().getName();
        LOCATION.exiting(name);
        return name;
      } catch (Exception ex) {
        LOCATION.exiting(ex);
        return "Unknown";
      }
    }
    

    /**
     * Retrieves the server internal locking context
     * @param serviceContext
     * @return ServerInternalLocking
     * @throws TechnicalLockException
     * @throws IllegalArgumentException
     */
    private ServerInternalLocking getLockingContext (ApplicationServiceContext serviceContext) throws
    TechnicalLockException, IllegalArgumentException
    {
      // The first call creates the internal locking object in lockNameSpace and caches it.
      // Exceptions from the core locking context propagate to the callers, which log them.
      if(_serverInternalLocking == null)
      {
        lockingContext = ((ServiceContext)serviceContext).getCoreContext().getLockingContext();
        this._serverInternalLocking = lockingContext.
          createServerInternalLocking(this.lockNameSpace, this.lockDescription);

      }
      return _serverInternalLocking;
    }

  
  /** Ping the destination target.
   *
   * @param destinationType the destination type
   * @param destinationName the destination name
   *
   * @exception DestinationException
   * @exception RemoteException
   */
  public PingResult ping(String destinationType, String destinationName) throws DestinationException, RemoteException {
  
    this.checkAuthorization(this.accessRoleName);
    
    if (this.providerHashmap.get(destinationType) == null) {
      LOCATION.exiting();
      throw new DestinationException(DestinationMessage.ID0000_NO_SUCH_DESTINATION_TYPE.
                                                          create(destinationType),null);
    }

    AbstractDestinationProviderFactory destinationProvider = 
        (AbstractDestinationProviderFactory) providerHashmap.get(destinationType);

    // Only DestinationException is logged as ID0400 and rethrown unchanged. RemoteException and
    // runtime exceptions from the provider pass through without logging.
    try {
      PingResult pr = destinationProvider.ping(destinationName);
      return pr;
    } catch (DestinationException ex) {
      IDMessage msg = DestinationServiceImplMessage.
          ID0400_PING_ERROR.
          create(destinationName,destinationType,((IDException) ex).getMessage());
        DestinationServiceImplMessage.
          ID0400_PING_ERROR_log(msg, LOCATION, "ping", ex);
      throw ex;
    }
  }

  protected void setEnableAuthorizationCheck(boolean enable) {
    // The flag is set before seeding, so checks are active even if the role setup below fails.
    // Disabling only clears the flag and leaves the stored roles and the marker as they are.
    this.enableAuthorizationCheck = enable;
    
    if (enable == false) {
      // skip check
      return;
    }

    ServerInternalLocking iLocking = null;
    String lockingArgument = "init.roles";

    try {
      
      String roleName = "Administrators";
      // check if role was initialized in Destination Service

      String[] propFiles = configurationStorage.list();
      // A roles entry in the configuration storage marks that seeding is done. Once that entry is
      // present, this method returns before taking any lock or touching the security service.
      if (Arrays.asList(propFiles).contains("roles")) {
        // already configured
        return;
      }

      iLocking = this.getLockingContext(this.applicationServiceContext);
      // Seeding runs under the exclusive init.roles lock. The storage list is read again under the
      // lock, so if the marker appeared in the meantime it is written with update rather than add.
      iLocking.lock(lockNameSpace, lockingArgument, 'X', lockingTimeout);

      SecurityContext secCtx = (SecurityContext) ((ServiceContainerContext) this.applicationServiceContext.getContainerContext()).
          getObjectRegistry().
          getServiceInterface("security");
      
      ModificationContext mc = secCtx.getModificationContext();
      // All role changes sit between beginModifications and the commit in the inner finally, which
      // commits even when a step throws.
      mc.beginModifications();
      
      try {
        SecurityContext destinationSecCtx = secCtx.getPolicyConfigurationContext(this.policyName);
        
        // check if policy configuration exists ... if not create it and
        // add the administrator group to the roles
        if (destinationSecCtx == null) {
          // check roles
          try {            
            // use the group SAP_J2EE_ADMIN if it exists
            if (secCtx.getUserStoreContext().getActiveUserStore().getGroupContext().getGroupInfo("SAP_J2EE_ADMIN") != null) {
              roleName = "SAP_J2EE_ADMIN";
            }
          } catch (Exception ex) {
            LOCATION.catching(ex);
          }

          
          // Fresh system example: no policy exists and the group SAP_J2EE_ADMIN is found, so the
          // policy is registered and both AccessDestinations and ModifyDestinations get that
          // group. Without the group, or if the group lookup throws, they get Administrators
          // instead. The marker is then written with role.updated=1.
          secCtx.registerPolicyConfiguration(policyName);          
          destinationSecCtx = secCtx.getPolicyConfigurationContext(this.policyName);           
                    
          SecurityRole role = destinationSecCtx.getAuthorizationContext().getSecurityRoleContext().addSecurityRole(this.accessRoleName);
          role.addGroup(roleName);
          
          role = destinationSecCtx.getAuthorizationContext().getSecurityRoleContext().addSecurityRole(this.modifyRoleName);
          role.addGroup(roleName);

          Properties props = new Properties();
          props.put("role.updated","1");
          if (Arrays.asList(configurationStorage.list()).contains("roles")) {
            configurationStorage.update("roles", props);
          } else {
            configurationStorage.add("roles", props);
          }
          
        } else {
          // check whether this was updated already to SAP_J2EE_ADMIN
          if (!Arrays.asList(configurationStorage.list()).contains("roles")) {
            try {            
              // use the group SAP_J2EE_ADMIN if it exists
              if (secCtx.getUserStoreContext().getActiveUserStore().getGroupContext().getGroupInfo("SAP_J2EE_ADMIN") != null) {
                roleName = "SAP_J2EE_ADMIN";
                // a policy configuration exists; add SAP_J2EE_ADMIN to its roles.
                // This should be only done once -> roles property file.
                SecurityRole role = destinationSecCtx.getAuthorizationContext().getSecurityRoleContext().getSecurityRole(this.accessRoleName);
                role.addGroup(roleName);
          
                role = destinationSecCtx.getAuthorizationContext().getSecurityRoleContext().getSecurityRole(this.modifyRoleName);
                role.addGroup(roleName);
              }
            } catch (Exception ex) {
              LOCATION.catching(ex);
            }

            // The marker is written even when the group was absent or the role update threw, so
            // after this point the early return above skips this upgrade step.
            Properties props = new Properties();
            props.put("role.updated","1");
            configurationStorage.add("roles", props);
          }
        }
        
      } finally {
        mc.commitModifications();
      }
      
    } catch (Exception ex) {
      // Seeding errors are only logged and the flag stays enabled. If the policy was not created,
      // later checks throw at the policy lookup and report ID1101.
      LOCATION.catching(CATEGORY, ex);
    } finally {
      try {
        if (iLocking != null) {
          iLocking.unlock(lockNameSpace, lockingArgument,'X');
        }
      } catch (TechnicalLockException e) {
        LOCATION.catching(CATEGORY, e);
      } catch (IllegalArgumentException e) {
        LOCATION.catching(CATEGORY, e);
      }
    }
  }

  protected void checkAuthorization(String roleName)
    throws DestinationException {

    if (this.enableAuthorizationCheck == false) {
      return;
    }
    
    try {
      SecurityContext secCtx = (SecurityContext) ((ServiceContainerContext) this.applicationServiceContext.getContainerContext()).
          getObjectRegistry().
          getServiceInterface("security");
      
      // The caller must hold roleName in the service.destinations policy. A missing policy or role
      // throws inside this block and is reported as ID1101.
      SecurityContext destinationSecCtx = secCtx.getPolicyConfigurationContext(this.policyName);

      SecurityRole destinationRole = destinationSecCtx.getAuthorizationContext().getSecurityRoleContext().getSecurityRole(roleName);

      boolean isCallerInRole = destinationRole.isCallerInRole();

      // check sytem permission for administartors - allow Administartors from security service to have
      // access to destinations service
      if (isCallerInRole == false) {
        try {
          // Membership in the administrators role of the SAP-J2EE-Engine policy also grants
          // access. Errors in this lookup are traced and leave the caller denied.
          SecurityContext engineConfigContext = secCtx.getPolicyConfigurationContext("SAP-J2EE-Engine");
          if (engineConfigContext != null) {
            SecurityRole admRole = engineConfigContext.getAuthorizationContext().getSecurityRoleContext().getSecurityRole("administrators");
            
            isCallerInRole = admRole.isCallerInRole();
          }
        }catch (Exception ex) {
          LOCATION.traceThrowableT(Severity.ERROR,"Error in role access",ex);
        }               
      }

      // A denied caller is logged as ID1100. The DestinationException thrown here is caught by the
      // outer catch below, so callers receive ID1101 with the ID1100 exception as its cause.
      if (isCallerInRole == false) {
        IDMessage msg = DestinationServiceImplMessage.ID1100_AUTHORIZATION_FAILED.
          create(roleName,this.policyName,getPrinipalName());
        DestinationServiceImplMessage.
          ID1100_AUTHORIZATION_FAILED_log(msg, LOCATION, "checkAuthorization", null);
        throw new DestinationException(msg,null);
      }
    } catch (Exception ex) {
      // Every exception from the block ends here, including the denial above. getPrinipalName
      // supplies the caller name, or Unknown if it cannot be read.
      IDMessage msg = DestinationServiceImplMessage.ID1101_AUTHORIZATION_ERROR.
          create(roleName,this.policyName,getPrinipalName());
      throw new DestinationException(msg,ex);
    }
  }



}
