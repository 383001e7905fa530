package com.sap.security.core;

import com.sap.security.api.IAuthentication;
import com.sap.security.api.IConfigurable;
import com.sap.security.api.IGroupFactory;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IPrincipalMetaData;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.acl.IAclManagerFactory;
import com.sap.security.api.logon.IAnonymousUserFactory;
import com.sap.security.api.logon.ILogonAuthentication;
import com.sap.security.api.logon.ISecurityPolicyFactory;
import com.sap.security.api.persistence.IDataSourceMetaData;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.sap.security.api.ticket.TicketVerifier;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.system.ISystemLandscapeFactory;
import com.sap.security.api.util.IUMFileIO;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.acl.imp.AclManager;
import com.sap.security.core.acl.imp.AclManagerFactory;
import com.sap.security.core.imp.GroupFactory;
import com.sap.security.core.imp.PrincipalFactory;
import com.sap.security.core.imp.RoleFactory;
import com.sap.security.core.imp.UserAccountFactory;
import com.sap.security.core.imp.UserFactory;
import com.sap.security.core.logon.imp.AnonymousUser;
import com.sap.security.core.logon.imp.AuthSchemeFactory;
import com.sap.security.core.logon.imp.SecurityPolicyFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.persistence.datasource.IPersistenceMonitoring;
import com.sap.security.core.persistence.datasource.imp.J2EEUserTransactionPool;
import com.sap.security.core.persistence.datasource.imp.PersistenceMonitor;
import com.sap.security.core.persistence.datasource.imp.RemoteRolesDataSource;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.remote.fpn.IRemoteProducerAccess;
import com.sap.security.core.persistence.remote.fpn.imp.RemoteProducerAccessListener;
import com.sap.security.core.role.IActionFactory;
import com.sap.security.core.role.IPermissionFactory;
import com.sap.security.core.role.IServiceRepository;
import com.sap.security.core.role.imp.ActionFactory;
import com.sap.security.core.role.imp.PermissionFactory;
import com.sap.security.core.role.imp.xml.XMLServiceRepository;
import com.sap.security.core.srvUser.imp.ServiceUserFactory;
import com.sap.security.core.ticket.imp.BufferingTicket;
import com.sap.security.core.umap.imp.AliasSystemLandscape;
import com.sap.security.core.umap.imp.SystemLandscapeFactory;
import com.sap.security.core.umap.imp.UserMapping;
import com.sap.security.core.util.IPlatformTools;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.UMEPermission;
import com.sap.security.core.util.cache.CMLCache;
import com.sap.security.core.util.cache.ICache;
import com.sap.security.core.util.config.IUMConfigAdmin;
import com.sap.security.core.util.config.IUMConfigExtended;
import com.sap.security.core.util.config.IUMConfigFull;
import com.sap.security.core.util.config.IUMConfiguration;
import com.sap.security.core.util.imp.UMTrace;
import com.sap.security.core.util.imp.WrappingFileIO;
import com.sap.security.core.util.imp.WrappingUMParameters;
import com.sap.security.core.util.standalone.DefaultPlatformTools;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class is only used internally in UME. It contains only static variables and methods.
 * This internal factory provides:
 * - UME initialization (UMFactory and the UME factories)<br>
 * - general UM Trace and caches<br>
 * - UM Configuration, database connection pools and transaction handling<br>
 * - internal factories like service repository, action and permission factory
 */

public class InternalUMFactory {

  public static final Category CATEGORY = Category.getCategory (Category.SYS_SECURITY, "Usermanagement");

  public static final int    DISTRIBUTABLE_CACHE  = 0;
  public static final int    CML_CACHE            = 1;
  public static final int    NO_CACHE             = 3;
  public static final int    DEFAULT_CACHE        = 4;

  public static final String DISTRIBUTABLE_CACHE_SYMBOL = "distributableCache";
  public static final String NO_CACHE_CACHE_SYMBOL = "noCache";
  public static final String CML_CACHE_SYMBOL = "CMLCache";
  private static final String M_GET_CLIENT_NUMBER = "getClientNumber()";
  private static final String M_GET_CLIENTS = "getClients()";
  private static final String M_GET_SERVICE_REPO = "getServiceRepository()";

  private static final String M_INIT_UME_II = "initializeUME(IUMFileIO, IPlatformTools)";
  private static final String M_INIT_CLASS  = "initializeClass(String, Properties)";
  private static final String M_INST_CLASS  = "instantiateClass(String, String)";
  
  private static Location _location = Location.getLocation(InternalUMFactory.class);
  
  private static AuthSchemeFactory _authSchemeFactory = null;

  //Factory repositories
  private static IServiceRepository _serviceRepository = null;
  private static Class _serviceRepositoryClass;
  private static IActionFactory _actionFactory = null;
  private static IPermissionFactory _permissionFactory = null;

  //Resource helper;
  private static IEngineResourceHelper _ierh;
  private static IPlatformTools _platformTools;

  //ThreadSpecific transacion context
  private static ThreadLocal _transactionContext = new ThreadLocal();

  //ThreadSpecific ModelingObject Initialization
  private static ThreadLocal _modifiedObjects = new ThreadLocal();

  //Remote producer access
  private static IRemoteProducerAccess _remoteProducerAccess;

  //Lock for the authentication scheme factory
  private final static String monitorAuthScheeme = "monitorAuthScheeme";


  /**
   * This method initializes the ume.
   * The UMFactory is initialized with the platform tools, configuration, file IO and parameters,
   * then with the UME factories (ACL manager, group, principal, role, user account, user,
   * anonymous user, authentication, security policy, service user, user mapping).
   * If the platform supports a naming service, the factories are additionally published in JNDI.
   *
   * @param platformTools the platform tools providing configuration and platform specific services.
   * @exception UMException Exception occuring during initialization, maybe wrapping a non UMException.
   */
  public static synchronized void initializeUME(IPlatformTools platformTools)
                        throws UMException {
    /*
     * 1. Initialize general UMFactory with abstract properties
     * 2. Initialize the factory instances with ume.properties and UME parameter.
     */

    //Do some checks
    if (platformTools == null) {
      String msg = "Could not initialize UME because IPlatformTools parameter is null!";
      _location.errorT(M_INIT_UME_II, msg);
      throw new UMException(msg);
    }

    //Start not before all parameters are checked
    final String M_METHOD = M_INIT_UME_II;

    _location.infoT(M_METHOD, "Starting UME initialization.");

    //Bootstrap environment
    _platformTools = platformTools;

    if (_location.beInfo()) {
      String msg = MessageFormat.format("Current IPlatformTools implementation is: {0}",
                               new Object[]{_platformTools.getClass().getName()});
      _location.infoT(M_METHOD, msg);
    }

    //Configuration
    IUMConfigFull configuration = platformTools.getConfiguration();

    //
    // Instantiate objects needed by UMFactory to initialize different projects.
    // Try to order them by dependencies.
    //
    WrappingUMParameters parameters = new WrappingUMParameters(configuration);
    WrappingFileIO       io         = new WrappingFileIO(configuration);

    SystemLandscapeFactory factory      = new SystemLandscapeFactory();
    // the landscape the destination service looks its systems up in (also the default one)
    factory.registerLandscape("DestinationService", new AliasSystemLandscape("DestinationService"));

    //Initialize general UMFactory
    Map umFactoryInitMap = new HashMap();
    umFactoryInitMap.put(IPlatformTools.class,        platformTools);
    umFactoryInitMap.put(ISystemLandscapeFactory.class, factory);
    umFactoryInitMap.put(IUMFileIO.class,             io);
    umFactoryInitMap.put(IUMParameters.class,         parameters);
    UMFactory.initialize(umFactoryInitMap);

    // Creates the databag factory singleton before the principal factories that use it.
    PrincipalDatabagFactory.getInstance(); //to make it available

    /******************************************************************************************
     * Initialize factories for which it might happen that UMFactory needs to give them
     * out even before all parameters (ume parameters + parameters of umimpl) are read
     ******************************************************************************************/
     //aclmanager is not initialized until parameters are read
    Properties staticProperties = configuration.getAllPropertiesStatic();
    
    // The ACL manager factory gets no properties here.
    AclManagerFactory aclManagerFactory = new AclManagerFactory (AclManager.class.getName(), CATEGORY, _location);
    
    IGroupFactory      groupFactory      = new GroupFactory();
                       groupFactory.initialize(staticProperties);

    IPrincipalFactory  principalFactory  = new PrincipalFactory();
                       principalFactory.initialize(staticProperties);


    IRoleFactory       roleFactory       = new RoleFactory();
                       roleFactory.initialize(staticProperties);

    IUserAccountFactory userAccountFactory = new UserAccountFactory();
                        userAccountFactory.initialize(staticProperties);

    IUserFactory       userFactory       = new UserFactory();
                       userFactory.initialize(staticProperties);

    // Only the verifier class is handed over, not an instance.
    Class ticketVerifierClass = BufferingTicket.class;

    //
    // Remember the service repository class; the instance is created on first use
    //
    _serviceRepositoryClass = XMLServiceRepository.class;


    umFactoryInitMap = new HashMap();
    umFactoryInitMap.put(IAclManagerFactory.class,     aclManagerFactory);
    umFactoryInitMap.put(IGroupFactory.class,          groupFactory);
    umFactoryInitMap.put(IPrincipalFactory.class,      principalFactory);
    umFactoryInitMap.put(IRoleFactory.class,           roleFactory);
    umFactoryInitMap.put(IUserAccountFactory.class,   userAccountFactory);
    umFactoryInitMap.put(IUserFactory.class,           userFactory);
    umFactoryInitMap.put(TicketVerifier.class,         ticketVerifierClass);
    UMFactory.initialize(umFactoryInitMap);


    /*******************************************************************************************
    * Initialize factories which are only accessible once all parameters are read
    *******************************************************************************************/
    //
    // Anonymous users are only supported by some platforms. For these platforms
    // the anonymous user factory is obtained, otherwise it stays null.
    //
    AnonymousUser anonymousUserFactory = null;

    if (platformTools.supportsAnonymousUsers()) {
      // guest logon for the users of ume.login.guest_user.uniqueids
      AnonymousUser.enableGuestUserAccess();
      anonymousUserFactory = AnonymousUser.getInstance();
    }

    // The logon authenticator can be replaced through this property; the class must have a public
    // no-argument constructor and implement both IConfigurable and ILogonAuthentication.
    String logonAuthFactoryClassName =
        staticProperties.getProperty("ume.logonAuthenticationFactory", "com.sap.security.core.logon.imp.SAPJ2EEAuthenticator" );

    // A class that cannot be loaded or set up ends initialization with a UMException; earlier
    // rounds of UMFactory stay in place.
    ILogonAuthentication logonAuthFactory = (ILogonAuthentication) initializeClass(logonAuthFactoryClassName, "logon authenticator", staticProperties);

    SecurityPolicyFactory securityPolicyFactory = SecurityPolicyFactory.getInstance();

    IServiceUserFactory serviceUserFactory = new ServiceUserFactory();
                        serviceUserFactory.initialize(staticProperties);

    UserMapping mapping = new UserMapping();

    //Initialize ticket factory
    _platformTools.initializeTicket();

    //Finally : initialize user mapping
    _platformTools.initializeUserMapping();

    //Initialize UMFactory
    umFactoryInitMap = new HashMap();
    // The same authenticator object is registered under both IAuthentication and
    // ILogonAuthentication.
    umFactoryInitMap.put(IAnonymousUserFactory.class,    anonymousUserFactory);
    umFactoryInitMap.put(IAuthentication.class,       logonAuthFactory);
    umFactoryInitMap.put(ILogonAuthentication.class,     logonAuthFactory);
    umFactoryInitMap.put(ISecurityPolicyFactory.class, securityPolicyFactory);
    umFactoryInitMap.put(IServiceUserFactory.class,     serviceUserFactory);
    umFactoryInitMap.put(IUserMapping.class,            mapping);
    // This flag is sent only in the last round, so UMFactory is marked complete only after
    // everything above succeeded.
    umFactoryInitMap.put("InitializationComplete",  new Boolean(true));

    UMFactory.initialize(umFactoryInitMap);

    // Clears the local regions of the user cache so no entries from before this run remain; other
    // cluster nodes are not affected.
    InternalUMFactory.invalidateDefaultCaches(false);

    // the actions files of the configuration (ume.roles.xml_files, permission_files/)
    XMLServiceRepository.loadXMLFiles();

    _location.infoT(M_METHOD, "Initialization of UMFactory successfully completed.");

    // Separate copies of the factories with transaction support are created only for JNDI; the
    // instances in UMFactory keep no transaction support.
    if (platformTools.hasNamingService()) {
      _location.infoT(M_METHOD, "The current platform supports a JNDI naming service.");
      _location.infoT(M_METHOD, "Instantiating additional UME factories which support shared transactions.");

      //Create additional AclManagerFactory which supports shared transactions
      AclManagerFactory sharableAclManagerFactory = new AclManagerFactory (AclManager.class.getName(), CATEGORY, _location);
                        sharableAclManagerFactory.setTxSupport(true);
      //Create additional PrincipalFactory which supports shared transactions
      PrincipalFactory         sharablePrincipalFactory         = new PrincipalFactory();
                               sharablePrincipalFactory.initialize(staticProperties);
                               sharablePrincipalFactory.setTxSupport(true);

      RoleFactory              sharableRoleFactory              = new RoleFactory();
                               sharableRoleFactory.initialize(staticProperties);
                               sharableRoleFactory.setTxSupport(true);
      //Create additional UserAccountFactory which supports shared transactions
      UserAccountFactory     sharableUserAccountFactory     = new UserAccountFactory();
                               sharableUserAccountFactory.initialize(staticProperties);
                               sharableUserAccountFactory.setTxSupport(true);
      //Create additional UserFactory which supports shared transactions
      UserFactory              sharableUserFactory              = new UserFactory();
                               sharableUserFactory.initialize(staticProperties);
                               sharableUserFactory.setTxSupport(true);
      //Create additional GroupFactory which supports shared transactions
      GroupFactory             sharableGroupFactory             = new GroupFactory();
                               sharableGroupFactory.initialize(staticProperties);
                               sharableGroupFactory.setTxSupport(true);
      //Create additional ServiceUserFactory which supports shared transactions
      ServiceUserFactory sharableServiceUserFactory = new ServiceUserFactory();
                               sharableServiceUserFactory.initialize(staticProperties);
                               sharableServiceUserFactory.setTxSupport(true);

      //Publish the factories in the naming service
      _location.infoT(M_METHOD, "Trying to bind UME factories into the JNDI naming system.");

      try {
        Properties initCtxProps = new Properties();
        // The "domain" flag is handed to InitialContext as an environment property.
        initCtxProps.put("domain", "true");
        Context initCtx   = new InitialContext(initCtxProps);
        // createSubcontext fails if "UME" already exists, so a repeated run goes to the catch
        // below.
        Context umeCtx    = initCtx.createSubcontext("UME");
        Context umeSharableCtx   = umeCtx.createSubcontext("sharable");
        Context umeUnsharableCtx = umeCtx.createSubcontext("unsharable");

        // rebind replaces any earlier binding with the same name.
        umeSharableCtx.rebind(IAclManagerFactory.class.getName(), sharableAclManagerFactory);
        umeSharableCtx.rebind(IGroupFactory.class.getName(), sharableGroupFactory);
        umeSharableCtx.rebind(IPrincipalFactory.class.getName(), sharablePrincipalFactory);
        umeSharableCtx.rebind(IRoleFactory.class.getName(), sharableRoleFactory);
        umeSharableCtx.rebind(IServiceUserFactory.class.getName(), sharableServiceUserFactory);
        umeSharableCtx.rebind(IUserAccountFactory.class.getName(), sharableUserAccountFactory);
        umeSharableCtx.rebind(IUserFactory.class.getName(), sharableUserFactory);

        umeUnsharableCtx.rebind(IAclManagerFactory.class.getName(), aclManagerFactory);
        umeUnsharableCtx.rebind(IAnonymousUserFactory.class.getName(), anonymousUserFactory);
        umeUnsharableCtx.rebind(IAuthentication.class.getName(), logonAuthFactory);
        umeUnsharableCtx.rebind(IGroupFactory.class.getName(), groupFactory);
        umeUnsharableCtx.rebind(ILogonAuthentication.class.getName(), logonAuthFactory);
        umeUnsharableCtx.rebind(IPrincipalFactory.class.getName(), principalFactory);
        umeUnsharableCtx.rebind(IRoleFactory.class.getName(), roleFactory);
        umeUnsharableCtx.rebind(ISecurityPolicyFactory.class.getName(), securityPolicyFactory);
        umeUnsharableCtx.rebind(IServiceUserFactory.class.getName(), serviceUserFactory);
        umeUnsharableCtx.rebind(IUserAccountFactory.class.getName(), userAccountFactory);
        umeUnsharableCtx.rebind(IUserFactory.class.getName(), userFactory);
        umeUnsharableCtx.rebind(IUserMapping.class.getName(), mapping);

        _location.infoT(M_METHOD, "JNDI registration of UME factories was successful.");

      } catch (NamingException e) {

        SimpleLogger.log(Severity.WARNING,
                         CATEGORY,
                         _location,
                         "ASJ.umecore.000003",
                         "An error occurred while UME tried to publish central objects in the JNDI " +
                         "naming service. UME will work anyway, but some applications may rely on " +
                         "the missing objects in JNDI.");

        String message = "Could not register UME factories in the naming service (JNDI)!";

        _location.traceThrowableT(Severity.ERROR, M_METHOD, message, e);
      }
    }

    _location.infoT(M_METHOD, "UME initialization completed.");
  }


  /**
   * Builds default platform tools from the given path; a null path is passed on without a check
   * here.
   */
  public static synchronized void initializeUME(String configurationPath)
                        throws UMException {
    initializeUME (new DefaultPlatformTools(configurationPath));
  }

  /**
   * A reduced setup for ticket checks only: it gives UMFactory the platform tools, parameters and
   * verifier class and marks it complete without any principal factories.
   */
  public static synchronized void initializeUMEForTicketVerifier(String configurationPath)
                        throws UMException {
    if (configurationPath == null) {
      String msg =
        "Could not initialize UME because configuration path parameter is null!";
      _location.errorT(M_INIT_UME_II, msg);
      throw new UMException(msg);
    }

    _platformTools = new DefaultPlatformTools(configurationPath);

    //Configuration
    IUMConfigFull configuration = _platformTools.getConfiguration();

    WrappingUMParameters parameters = new WrappingUMParameters(configuration);
    Class ticketVerifierClass = BufferingTicket.class;
    
    Map umFactoryInitMap = new HashMap();
    umFactoryInitMap.put(IPlatformTools.class,     _platformTools);
    umFactoryInitMap.put(IUMParameters.class,   parameters);
    umFactoryInitMap.put(TicketVerifier.class,  ticketVerifierClass);
    // UMFactory is marked complete even though no user, group or role factories are registered.
    umFactoryInitMap.put("InitializationComplete", new Boolean(true));

    UMFactory.initialize(umFactoryInitMap);

    //Initialize ticket factory
    _platformTools.initializeTicket();

  }

  /**
   * Marks (or unmarks) the current thread as taking part in a running transaction.
   * Has only an effect when a transaction manager is used.
   */
  public static void setHookInRunningTransaction(boolean hookIn) {
    // Without a transaction manager this call does nothing, so the flag on the thread stays
    // unchanged.
    if (useTxManager()) {
      if (hookIn) {
        // Only the first call sets the marker; later calls keep the first date, so nested calls do
        // not reset it.
        if (_transactionContext.get() == null) {
          // put a unique identifier as marker
          Date date = new Date();
          _transactionContext.set(date);

          if(_location.beInfo()) {
            // The exception is created only to trace the call stack; it is never thrown.
            Exception e = new Exception("CallStack");
            _location.traceThrowableT(Severity.INFO, "setTransactionSupport", "TxSupport enabled ("+date.toString()+").", e);
          }
        }

        // already in transaction context, so nothing to do
      }
      else {
        if (_location.beInfo()) {
          Exception e = new Exception("CallStack");
          _location.traceThrowableT(Severity.INFO, "setTransactionSupport", "TxSupport disabled.", e);
        }
        // Clears the thread's marker. The ThreadLocal entry stays on pooled threads until it is
        // set to null.
        _transactionContext.set(null);
      }
    }
  }

  /**
   * Null and threads that have not added objects both give false.
   */
  public static boolean isObjectModified(Object o) {
    if (o != null) {
      IPersistenceCollection pc = (IPersistenceCollection)_modifiedObjects.get();
      if (pc != null) {
        return pc.contains(o);
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * A null argument does not add anything; it drops the whole per-thread collection, which is the
   * way to reset it.
   */
  public static void addModifiedObject(Object o) {
    if (o != null) {
      Object modified = (IPersistenceCollection)_modifiedObjects.get();
      if (modified == null) {
        // The collection is created lazily, once per thread.
        modified = new PersistenceCollection();

        _modifiedObjects.set(modified);
      }

      ((IPersistenceCollection)modified).add(o);

      if (_location.beInfo()) {
        _location.infoT("addModifiedObject", "Modified object added to thread: " + o.toString() + ".");
      }
    } else {
      _modifiedObjects.set(null);

      if (_location.beInfo()) {
        _location.infoT("addModifiedObject", "Modified objects removed from thread.");
      }
    }
  }

  /**
   * Tells whether the current thread takes part in a running transaction.
   * Always false when no transaction manager is used.
   */
  public static boolean getHookInRunningTransaction() {
    // Follows the transaction manager setting each time; when no manager is used, a marker left on
    // the thread is ignored.
    return useTxManager() && _transactionContext.get() != null;
  }

  /**
   * Returns an instance of a cache.
   * @param type The type to create (not evaluated, a CML cache is always created).
   * @param initialSize default size
   * @param maxLifeTimeInSeconds default life time in seconds for the items in the cache
   * @param owner the owner of the cache
   * @return a cache instance
   */
  public static ICache getCache(int type, int initialSize, int maxLifeTimeInSeconds, String owner) {
    // User notification is always on in this overload.
    return getCache(type, initialSize, maxLifeTimeInSeconds, owner, true);
  }

  /**
   * Returns true only for a UMEPermission whose principal type metadata holds a "checkpermissions"
   * list that does not name the checked action; then the check is skipped. A null type, a missing
   * list, an action in the list, other permission types and any exception all return false, so the
   * normal check runs.
   */
  private static boolean permissioncheckDisabledByMetadata(Permission permission){
   if(permission instanceof com.sap.security.core.util.UMEPermission){
      try{
        // the check is skipped if the principal type's metadata restricts the checked actions and this action is not among them
        String type = ((UMEPermission)permission).getPrincipalType();
        if(type != null) {
          // This needs an initialized principal factory; if it is not ready, the exception is
          // caught below and the check runs as usual.
          IPrincipalMetaData pmd =  UMFactory.getPrincipalFactory().getPrincipalMetaData(type);
          String values[] = pmd.getAttribute("com.sap.security.core.usermanagement", "checkpermissions");
          if(values != null){
            String action = ((UMEPermission)permission).getAction();
            for(int i = 0 ; i < values.length ; i++){
              // Comparing a null action to the entries never matches, so a null action counts as
              // not listed.
              if(values[i].equals(action)){
                return false;
              }
            }
           if (_location.beInfo() )
                _location.infoT("permissioncheckDisabledByMetadata", "Permission for action \"" + action + "\" on principal type \"" + type + "\" granted by metadata." );
           return true;
          }
        }
      }
      catch(Exception e){
        // Exceptions are only traced at info level and fall through to false, so errors never skip
        // the check.
        if (_location.beInfo() )
                    _location.traceThrowableT(Severity.INFO,"permissioncheckDisabledByMetadata", e );

      }
    }
    return false;
  }
  /**
   * When the metadata does not skip the check and a user is logged in, this throws if the
   * permission is missing; with no logged-in user it returns without any check.
   */
  public static void checkPermissionOfLoggedInUser(Permission permission) {
    if (!permissioncheckDisabledByMetadata(permission)) {
      IUser u = UMFactory.getAuthenticator().getLoggedInUser();
      if (u != null) {
        // The logged-in user's unique ID is put into the permission before the check so the
        // permission knows whom it is checked for.
        if (permission instanceof UMEPermission) {
          ((UMEPermission)permission).setLoggedInUser(u.getUniqueID());
        }
        u.checkPermission(permission);
      }
    }
  }

  /**
   * Unlike checkPermissionOfLoggedInUser, having no logged-in user gives false here.
   */
  public static boolean loggedInUserHasPermission(Permission permission) {
    if (permissioncheckDisabledByMetadata(permission)) {
      return true;
    }
    IUser u = UMFactory.getAuthenticator().getLoggedInUser();
    if (u != null) {
      if (permission instanceof UMEPermission) {
        ((UMEPermission)permission).setLoggedInUser(u.getUniqueID());
      }
      return u.hasPermission(permission);
    }
    return false;
  }

  /**
   * Returns an instance of a cache.
   * @param type The type to create (not evaluated, a CML cache is always created).
   * @param initialSize default size, -1 for the default of 6000
   * @param maxLifeTimeInSeconds default life time in seconds for the items in the cache, -1 for the default of one hour
   * @param owner the owner of the cache
   * @param userNotification passed on to the cache initialization
   * @return a cache instance
   */
  public static ICache getCache(int type, int initialSize, int maxLifeTimeInSeconds, String owner, boolean userNotification ) {
    // The type argument is ignored; every call returns a new, separate cache.
    ICache mCache = new CMLCache();
    // Only -1 selects a default: initialSize 6000 and maxLifeTimeInSeconds 3600. Other values,
    // including 0, are passed on as they are.
    if (initialSize == -1) initialSize = 6000;
    if (maxLifeTimeInSeconds == -1) maxLifeTimeInSeconds = 3600; //one hour
    mCache.initialize(initialSize, maxLifeTimeInSeconds, owner, userNotification);
    return mCache;
  }

  public static J2EEUserTransactionPool getUserTransactionPool() {
    // Locks on UMFactory.class, the same monitor as getJdbcConnectionPool, getServiceRepository
    // and the lazy action and permission factories, so pool creation never overlaps with their
    // lazy setup.
    synchronized (UMFactory.class) {
      IUMParameters props = UMFactory.getProperties();
      IUMTrace mTrace = getTrace("InternalUMFactory");

      String connectionPool = props.get("ume.db.connection_pool_type");
      if (connectionPool == null) {
        // A missing pool type is a configuration error and is thrown as an unchecked
        // UMRuntimeException, not returned as null.
        throw new UMRuntimeException( "Property \"ume.db.connection_pool_type\" was not found in the properties file");
      }

      // Both branches do the same work: when "ume.db.connection_pool.internal.xatransactions_used"
      // is false (the default) the method returns null, so callers must handle a null pool;
      // otherwise a new J2EEUserTransactionPool is created on every call.
      if (connectionPool.equalsIgnoreCase("internal")) {

        boolean xaTransactionsUsed = props.getBoolean( "ume.db.connection_pool.internal.xatransactions_used", false);
        if (mTrace.beInfo())
          mTrace.infoT("getJdbcConnectionPool", "Using XATransactions: "+xaTransactionsUsed);

        if (!xaTransactionsUsed)
          return null;

        try{
          return new J2EEUserTransactionPool();
        } catch (Exception ex) {
          // Any failure while creating the pool is wrapped, so callers only see
          // UMRuntimeException.
          throw new UMRuntimeException(ex);
        }

      } else {

        boolean xaTransactionsUsed = props.getBoolean( "ume.db.connection_pool.internal.xatransactions_used", false);
        if (mTrace.beInfo())
          mTrace.infoT("getJdbcConnectionPool", "Using XATransactions: "+xaTransactionsUsed);

        if (!xaTransactionsUsed)
          return null;

        try{
          return new J2EEUserTransactionPool();
        } catch (Exception ex) {
          throw new UMRuntimeException(ex);
        }

      }
    }
  }

  public static IConnectionPool getJdbcConnectionPool() {
    synchronized (UMFactory.class) {
      // The connection settings are read with the static getters of the full configuration, not
      // through UMFactory.getProperties() as in getUserTransactionPool.
      final IUMConfiguration props = getConfiguration();
      IUMTrace mTrace = getTrace("InternalUMFactory");


      final String connectionPool = props.getStringStatic("ume.db.connection_pool_type");
      if (connectionPool == null) {
        throw new UMRuntimeException( "Property \"ume.db.connection_pool_type\" was not found in the properties file");
      }

      // The pool type is compared ignoring case, so "internal" and "INTERNAL" both select the
      // internal pool; any other value is taken as the name of a pool to look up.
      if (connectionPool.equalsIgnoreCase("internal")) {

        // load all parameters from property file - general
        final String dataBaseDriver = props.getStringStatic("ume.db.jdbc_driver");
        final String dataBaseUser = props.getStringStatic("ume.db.jdbc_user");
        // the password is read as secure property within a privileged block
        final String dataBasePassword = AccessController.doPrivileged(
          new PrivilegedAction<String>() {
            public String run() {
              // The secure property is read inside doPrivileged so the lookup runs with the
              // permissions of this code and not of the calling stack.
              return new String (props.getSecurePropertyStatic("ume.db.jdbc_password"));
            }
          }
        );
        final String dataBaseUrl = props.getStringStatic("ume.db.jdbc_url");

        // Defaults when a key is absent: 1 to 30 connections, 5 idle connections, 600000 ms (ten
        // minutes) for idle, wait and usage times, a usage check every 60000 ms (one minute), and
        // no connect retries.
        final int cpMinSize = props.getIntStatic("ume.db.connection_pool.internal.minsize", 1);
        final int cpMaxSize = props.getIntStatic("ume.db.connection_pool.internal.maxsize", 30);
        final int cpMaxIdleConnections = props.getIntStatic("ume.db.connection_pool.internal.max_idle_connections", 5);
        final int cpMaxIdleTime = props.getIntStatic("ume.db.connection_pool.internal.max_connection_idle_time", 600000);
        final int cpMaxWaitTime = props.getIntStatic("ume.db.connection_pool.internal.max_wait_process_time", 600000);
        // A monitor interval of -1 is the default when the key is absent.
        final int cpMonitorInterval = props.getIntStatic("ume.db.connection_pool.internal.monitor_interval", -1);
        final int cpConnectRetrials = props.getIntStatic("ume.db.connection_pool.internal.connect_retrials", 0);
        final int cpReleaseInterval = props.getIntStatic("ume.db.connection_pool.internal.max_connection_usage_time", 600000);
        final int cpReleaseCheckInterval = props.getIntStatic("ume.db.connection_pool.internal.max_connection_usage_time_check_interval", 60000);
        // The monitor path is read and traced but is not passed to the pool constructor.
        final String cpLogPath = props.getStringStatic("ume.db.connection_pool.internal.monitor_path", ".");
        final boolean xaTransactionsUsed = props.getBooleanStatic("ume.db.connection_pool.internal.xatransactions_used", false);
        final boolean isUnicode = props.getBooleanStatic("ume.db.connection_pool.internal.is_unicode", true);
        final boolean isOracleNativeDriverUsed = props.getBooleanStatic("ume.db.connection_pool.internal.oracle_native_driver_used", false);

        if (mTrace.beInfo()) {
          mTrace.infoT("getJdbcConnectionPool", "Using database driver: "+dataBaseDriver);
          mTrace.infoT("getJdbcConnectionPool", "Using database url: "+dataBaseUrl);
          mTrace.infoT("getJdbcConnectionPool", "Using XATransactions: "+xaTransactionsUsed);
          mTrace.infoT("getJdbcConnectionPool", "Using Unicode: "+isUnicode);
          mTrace.infoT("getJdbcConnectionPool", "Using Oracle native driver: "+isOracleNativeDriverUsed);
          // The user is traced but the password never is.
          mTrace.infoT("getJdbcConnectionPool", "Using database user: "+dataBaseUser);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool Minsize: "+cpMinSize);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool Maxsize: "+cpMaxSize);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool MaxIdleConnections: "+cpMaxIdleConnections);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool MaxIdleTime: "+cpMaxIdleTime);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool MaxWaitTime: "+cpMaxWaitTime);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool MonitorInterval: "+cpMonitorInterval);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool ConnectionRetries: "+cpConnectRetrials);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool ConnectionReleaseInterval: "+cpReleaseInterval);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool ConnectionReleaseCheckInterval: "+cpReleaseCheckInterval);
          mTrace.infoT("getJdbcConnectionPool", "Connection pool MonitorPath: "+cpLogPath);
        }

        //connectionParameters: driver, url, user, password
        //
        // creating connection pool
        //
        Hashtable mConnectionParameters = new Hashtable();

        mConnectionParameters.put("ume.db.jdbc_driver", dataBaseDriver);
        mConnectionParameters.put("ume.db.jdbc_url", dataBaseUrl);
        mConnectionParameters.put("ume.db.jdbc_user", dataBaseUser);
        mConnectionParameters.put("ume.db.jdbc_password", dataBasePassword);

        try {

          // the pool class is loaded by reflection
          Class c = Class.forName("com.sap.security.core.persistence.datasource.imp.DataBaseConnectionPool");
          // The parameter types must match the constructor exactly, in this order: name, min size,
          // max size, max idle connections, max idle time, max wait time, connection parameters,
          // retries, release interval, release check interval and the three flags.
          Constructor con = c.getConstructor( String.class,  int.class,  int.class,  int.class,  int.class, int.class,  Hashtable.class,
                                              int.class, int.class,int.class,  boolean.class, boolean.class, boolean.class  );

          // The current time in the name keeps pools created by separate calls apart, for example
          // "InternalConnectionPool_1700000000000_cp".
          Object pool = con.newInstance(new Object[] {"InternalConnectionPool_"+System.currentTimeMillis()+"_cp",
                                                    new Integer(cpMinSize),
                                                    new Integer(cpMaxSize),
                                                    new Integer(cpMaxIdleConnections),
                                                    new Integer(cpMaxIdleTime),
                                                    new Integer(cpMaxWaitTime), mConnectionParameters,
                                                    new Integer(cpConnectRetrials),
                                                    new Integer(cpReleaseInterval),
                                                    new Integer(cpReleaseCheckInterval),
                                                    new Boolean (xaTransactionsUsed),
                                                    new Boolean (isUnicode),
                                                    new Boolean (isOracleNativeDriverUsed)});

          return (IConnectionPool) pool;

        } catch (Exception ex) {
          throw new UMRuntimeException(ex);
        }



      } else {
        try {
          // the pool class and its property names are looked up by reflection
          Class c = Class.forName("com.sap.security.core.persistence.datasource.imp.J2EEConnectionPool");

          // The property keys are read from static fields of the pool class, so both sides share
          // the same names; get(null) works only because the fields are static.
          String xaconstant = (String) c.getDeclaredField("XA_TRANSACTIONS_USED").get(null);
          String jtaconstant = (String) c.getDeclaredField("JTA_SUPPORT_ENABLED").get(null);
          String ucconstant = (String) c.getDeclaredField("IS_UNICODE").get(null);
          String oraconstant = (String) c.getDeclaredField("IS_ORACLE_NATIVE_DRIVER_USED").get(null);

          boolean xaTransactionsUsed = props.getBooleanStatic(xaconstant, false);
          boolean jtaTransactionsSupported = props.getBooleanStatic(jtaconstant, false);
          // Unicode defaults to true and the other flags to false, the same defaults as in the
          // internal branch.
          boolean isUnicode = props.getBooleanStatic(ucconstant, true);
          boolean isOracleNativeDriverUsed = props.getBooleanStatic(oraconstant, false);

          if (mTrace.beInfo()) {
            mTrace.infoT("getJdbcConnectionPool", "Using XATransactions: "+xaTransactionsUsed);
            mTrace.infoT("getJdbcConnectionPool", "Supporting JTATransactions: "+jtaTransactionsSupported);
            mTrace.infoT("getJdbcConnectionPool", "Using Unicode: "+isUnicode);
            mTrace.infoT("getJdbcConnectionPool", "Using Oracle native driver used: "+isOracleNativeDriverUsed);
            mTrace.infoT("getJdbcConnectionPool", "Try to lookup: "+connectionPool);
          }

          Constructor con = c.getConstructor( String.class,  boolean.class, boolean.class, boolean.class, boolean.class );

          // The configured pool type is passed as the name to look up in the platform's pool.
          Object pool = con.newInstance(new Object[] {connectionPool,
                                                    new Boolean (xaTransactionsUsed),
                                                    new Boolean (jtaTransactionsSupported),
                                                    new Boolean (isUnicode),
                                                    new Boolean (isOracleNativeDriverUsed)});

          return (IConnectionPool) pool;

        } catch (Exception ex) {
          // A missing class, field or constructor and any failed lookup are all thrown as
          // UMRuntimeException.
          throw new UMRuntimeException(ex);
        }

      }
    }
  }


  /**
   * Gets a trace facility to be used by user management components.
   * @param versionString is the version string to be used for tracing messages.
   * @param additionalName is not evaluated.
   * @return the newly created trace.
   */
  public static IUMTrace getTrace(String versionString, String additionalName) {
    // The second argument is ignored.
    return getTrace(versionString);
  }

  /**
   * Gets a trace facility to be used by user management components.
   * @param versionString is the version string to be used for tracing messages.
   * @return the newly created trace.
   */
  public static IUMTrace getTrace(String versionString) {
    // Each call creates a new tracer; no tracer is shared between calls.
    IUMTrace tracer = new UMTrace();
             tracer.init(versionString);
    return tracer;
  }

  /**
   * Returns the service repostory.
   * @return the service repository
   */
  public static IServiceRepository getServiceRepository() {

    synchronized(UMFactory.class) {

      // Created lazily under the UMFactory.class monitor so only one instance is made. This needs
      // initializeUME to have set the class; before that the class is null and the call fails.
      if(_serviceRepository == null) {
        try {
          // If creation fails, the field stays null, so the next call tries again.
          _serviceRepository = (IServiceRepository)_serviceRepositoryClass.newInstance();
        } catch (Exception e) {

          String msg = M_GET_SERVICE_REPO + " -> Failed for class: " + _serviceRepositoryClass.getName();
          _location.traceThrowableT(Severity.ERROR, M_GET_SERVICE_REPO, msg, e);
          throw new UMRuntimeException(e, M_GET_SERVICE_REPO + " failed");
        }
      }

      return _serviceRepository;
    }
  }

  /**
   * Does a clear authschemes cache.
   */
  public static void clearAuthschemesCache(){
    // Clearing the field makes the next getAuthSchemeFactory build a new factory from the current
    // file name.
    synchronized(monitorAuthScheeme){
      _authSchemeFactory = null;
    }
  }

  /**
   * Retrieves the authentication scheme factory configuration.
   */
  public static AuthSchemeFactory getAuthSchemeFactory() {
    synchronized(monitorAuthScheeme){
      // The file name is read dynamically on every call, so a change to the configuration takes
      // effect without clearing the cache.
      String authschemesFileName = getAuthschemesXMLFileName();
      // A null or blank file name selects the default factory. Once a factory exists it is kept,
      // even if it was built from an earlier file name.
      if(authschemesFileName == null || authschemesFileName.trim().length() == 0){
        if(_authSchemeFactory == null)
          _authSchemeFactory = new AuthSchemeFactory();
      }
      else{
        if(_authSchemeFactory == null)
          _authSchemeFactory = new AuthSchemeFactory(authschemesFileName);
        else{
          String currentXMLFileName = _authSchemeFactory.getXMLFileName();
          // A new factory is built only when the configured file name differs from the one in use.
          if(currentXMLFileName == null || !currentXMLFileName.equals(authschemesFileName))
            _authSchemeFactory = new AuthSchemeFactory(authschemesFileName);
        }
      }
      return _authSchemeFactory;
    }
  }

  /**
   * Returns the XML filename to read the adminstrative authentication scheme Factory information.
   */
  public static String getAuthschemesXMLFileName(){
    // Needs the platform tools from initialization.
    return getConfigExtended().getStringDynamic("login.authschemes.definition.file");
  }

  /**
   * Gets the resource helper of the engine.
   * @return Returns the resource helper of the engine.
   */
  public static IEngineResourceHelper getEngineResourceHelper() {
    return _ierh;
  }

  /**
   * Gets the platform tools of the current engine.
   * @return Returns the platform tools of the current engine.
   */
  public static IPlatformTools getPlatformTools() {
    return _platformTools;
  }

  /**
   * Returns true when the resource helper is not null and it reports that
   * a transaction manager is used.
   * @return <code>true</code>/<code>false</code>
   */
  public static boolean useTxManager() {
    // Gives false until setEngineResourceHelper has been called with a non-null helper.
    if(_ierh != null)
      return _ierh.useTxManager();
    return false;
  }

  public static void invalidateDefaultCaches(boolean clusterwide) {
    // Always works on the user factory's cache, whatever the argument.
    ICache c=com.sap.security.core.imp.UserFactory.getCache();
    if (clusterwide) {
      c.invalidateAllRegions();
    }
    else {
      c.invalidateAllRegionsLocally();
    }

  }

  /**
   * As {@link #invalidateDefaultCaches(boolean)}, leaving out the given cache regions.
   */
  public static void invalidateDefaultCaches(boolean clusterwide, Collection excludedRegions) {
    ICache c=com.sap.security.core.imp.UserFactory.getCache();
    if (clusterwide) {
      c.invalidateAllRegions(excludedRegions);
    }
    else {
      c.invalidateAllRegionsLocally(excludedRegions);
    }
  }
  /**
   * Sets the resource helper of the engine.
   * @param ierh is the engine specific resource helper.
   */
  public static void setEngineResourceHelper(IEngineResourceHelper ierh) {
    _ierh = ierh;
  }

  /**
   *
   * @return the LoginName of the currently authenticated principal (if any)
   */
  public static String getUserThreadAttribute(){
    // Gives null when no helper is set or no principal is authenticated.
    IEngineResourceHelper ierh = getEngineResourceHelper();
    if(ierh != null){
      Principal p = ierh.getAuthenticatedPrincipal();
      if(p != null){
        return p.getName();
      }
    }
    return null;
  }

  /**
   * Returns the action factory. This can be called directly.
   * @return IActionFactory is the corresponding one.
   */
  public static IActionFactory getActionFactory() {

    synchronized(UMFactory.class) {
      // Created lazily under the UMFactory.class monitor, so one instance is shared.
      if (_actionFactory == null) {
        _actionFactory = new ActionFactory();
      }
      return _actionFactory;
    }
  }

  /**
   * Returns the permission factory. This can be called directly.
   * @return IPermissionFactory is the corresponding one.
   */
  public static IPermissionFactory getPermissionFactory() {

    synchronized(UMFactory.class) {
      if (_permissionFactory == null) {
        _permissionFactory = new PermissionFactory();
      }

      return _permissionFactory;
    }
  }

  /**
   * Any failure, including a class that does not implement IConfigurable, is traced and thrown as
   * UMException with the class name.
   */
  private static IConfigurable initializeClass(String className, String classTypeForTrace, Properties configuration) throws UMException {

    try {
      Object object = instantiateClass(className, classTypeForTrace);

      IConfigurable configurableObject = (IConfigurable)object;

      configurableObject.initialize(configuration);

      return configurableObject;
    } catch (Exception e) {
      String msg = MessageFormat.format("Could not initialize {0} class ''{1}''!", new Object[] { classTypeForTrace, className });

      _location.traceThrowableT(Severity.ERROR, M_INIT_CLASS, msg, e);

      throw new UMException(e, msg);
    }
  }

  private static Object instantiateClass(String className, String classTypeForTrace) throws UMException {

    try {
      // Needs a public no-argument constructor.
      return Class.forName(className).newInstance();
    } catch (Exception e) {
      String msg = MessageFormat.format("Could not instantiate {0} class ''{1}''!",
                                      new Object[]{classTypeForTrace, className});

      _location.traceThrowableT(Severity.ERROR, M_INST_CLASS, msg, e);

      throw new UMException(e, msg);
    }
  }

  /**
   * Returns the identifier of the UME client this engine is running on.
   * @return the client number, e.g. "000"
   * @exception UMException occurred while trying to determine client.
   */
  public static String getClient() throws UMException{
    // Needs initializeUME to have run first, as do the other methods that use _platformTools.
    return _platformTools.getClient();
  }
  
  /**
   * Returns all clients of the system.
   * @return an array of clients.
   * @exception UMRuntimeException if the clients could not be determined.
   */
  public static String [] getClients() {
    try {
      return _platformTools.getClients();
    } catch (UMException e) {
      String msg ="An unexpected error occurred while trying to determine all clients in the system!";
      _location.traceThrowableT(Severity.ERROR, M_GET_CLIENTS, msg, e);
      throw new UMRuntimeException(e, msg);
    }  
  }
 
  /**
   * Returns the number of clients within the system
   * @return the number of clients
   */
  public static int getClientNumber() {
    try {
      //try to determine all clients
      return _platformTools.getClients().length;
    } catch (UMException e) {
      String msg ="An unexpected error occurred while trying to determine all clients in the system!";
      _location.traceThrowableT(Severity.ERROR, M_GET_CLIENT_NUMBER, msg, e);
      // Unlike getClients, the cause is not passed on here, only traced.
      throw new UMRuntimeException(msg);
    }
  }

  /**
   * Retrieves the user management configuration. UMParameters should be used whenever possible instead.
   * @return the IUMConfiguration interface which is a full configuration.
   */
  public static IUMConfiguration getConfiguration() {
    // All three configuration getters return the same full configuration object under different
    // interfaces.
    return _platformTools.getConfiguration();
  }

  /**
   * Retrieves the user management configuration. UMParameters should be used whenever possible instead.
   * @return the IUMConfigExtended interface which is a full configuration.
   */
  public static IUMConfigExtended getConfigExtended() {
    return _platformTools.getConfiguration();
  }

  /**
   * Retrieves the user management admin configuration. UMParameters should be used whenever possible instead.
   * @return the IUMConfigAdmin interface which is a full configuration.
   */
  public static IUMConfigAdmin getConfigAdmin() {
    return _platformTools.getConfiguration();
  }
  /**
   * Return the Monitoring Object for the persistence layer.
   * @return the object implementing the IPersistenceMonitoring interface
   */
  public static IPersistenceMonitoring getMonitoring () {
    return PersistenceMonitor.getInstance();
  }

  /**
   * Registers a data sources for a remote producer.
   * Passing null removes the data sources of remote producers.
   * @param producerAccess the IProducerAccess which represents the remote producer.
   * @throws UMException if a data source for an available producer could not be added.
   */
  public static synchronized void setRemoteProducerAccess(IRemoteProducerAccess producerAccess) throws UMException {

    // Null unregisters: every data source whose ID begins with the remote roles prefix is removed,
    // then the access is cleared.
    if(producerAccess == null){
      // clean up the old data sources
      IDataSourceMetaData [] dsmd = PrincipalDatabagFactory.getInstance().getDataSourceMetaData();
      // The IDs are collected first and removed afterwards, so the metadata array is not read
      // while data sources are being removed.
      Collection dsToRemove = new HashSet();
      for(int i = 0; i < dsmd.length; i++) {
        String id = dsmd[i].getDataSourceID();
        if(id.startsWith(RemoteRolesDataSource.ID_PREFIX)){
          dsToRemove.add(id);
        }
      }
      Iterator iter = dsToRemove.iterator();
      while(iter.hasNext()) {
        PrincipalDatabagFactory.getInstance().removeDataSource((String) iter.next());
      }
      _remoteProducerAccess = null;
    }
    else{
      // The listener is registered before the present producers are read, so producers that appear
      // in between are still seen. A producer reported both ways is passed to producerAdded twice.
      RemoteProducerAccessListener listener = new RemoteProducerAccessListener();
      // the producerAccess could be notified immediately after registration for available producers
      producerAccess.registerListener(listener);

      _remoteProducerAccess = producerAccess;
      // Always true in this branch.
      if(producerAccess != null){
        Collection producers = producerAccess.getAvailabeProducers();
        Iterator iter = producers.iterator();
        while(iter.hasNext()) {
          try{
            String producerID = (String) iter.next();
            listener.producerAdded(producerID);
          }catch(Exception e){
            if(e instanceof UMException){
              throw (UMException) e;
            }
            throw new UMException(e);
          }
        }
      }
    }
  }

  /**
   *
   * @return the currently registered IProducerAccess instance.
   */
  public static IRemoteProducerAccess getRemoteProducerAccess(){
    return _remoteProducerAccess;
  }

}
