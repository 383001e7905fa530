package com.sap.security.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.sap.security.api.acl.IAclManager;
import com.sap.security.api.acl.IAclManagerFactory;
import com.sap.security.api.logon.IAnonymousUserFactory;
import com.sap.security.api.logon.ILogonAuthentication;
import com.sap.security.api.logon.ISecurityPolicyFactory;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.sap.security.api.ticket.TicketVerifier;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.system.ISystemLandscapeFactory;
import com.sap.security.api.util.IUMFileIO;
import com.sap.security.api.util.IUMParameters;

/**
 * Entry point to the user management: hands out the factories and services that the
 * implementation registered through {@link #initialize(Map)}.
 * <p>
 * The implementation calls {@link #initialize(Map)} in several rounds, each time with a map from
 * the interface (a <code>Class</code> object) to the object serving it. Later rounds add to or
 * replace the objects of earlier rounds. The entry "InitializationComplete" (a Boolean) marks
 * the initialization as complete.
 */
public class UMFactory {

  /** Key of the entry that marks the initialization as complete. */
  private static final String INITIALIZATION_COMPLETE = "InitializationComplete";

  /**
   * Keyed by interface Class objects plus the completion marker string. All access here
   * synchronizes on this map.
   */
  private static final Map mObjects = new HashMap();

  private static boolean mInitialized = false;

  /**
   * Needed only for getTicketVerifier, the one accessor that is not static.
   */
  private static final UMFactory mInstance = new UMFactory();

  protected UMFactory() {
  }

  /**
   * Registers the objects of the given map, keyed by the interface they serve.
   */
  public static void initialize(Map objects) {
    // Holding the lock means readers in get see either none or all of a round's entries.
    synchronized (mObjects) {
      // A key already present gets the new object; keys that are absent from this round keep their
      // earlier objects.
      mObjects.putAll(objects);
      // Only a Boolean marker counts. A missing or non-Boolean marker leaves the flag as it was,
      // and false resets it.
      Object complete = objects.get(INITIALIZATION_COMPLETE);
      if (complete instanceof Boolean) {
        mInitialized = ((Boolean) complete).booleanValue();
      }
    }
  }

  /** Tells whether the last round of the initialization has run. */
  public static boolean isInitialized() {
    return mInitialized;
  }

  private static Object get(Class key) {
    synchronized (mObjects) {
      return mObjects.get(key);
    }
  }

  public static UMFactory getInstance() {
    return mInstance;
  }

  /**
   * Creates a new ticket verifier of the class the implementation registered.
   */
  public TicketVerifier getTicketVerifier() {
    // The entry may be a ready verifier, shared by all callers, or a Class. A Class is
    // instantiated anew on every call through its no-argument constructor.
    Object o = get(TicketVerifier.class);
    if (o == null) {
      throw new UMRuntimeException("No ticket verifier class registered");
    }
    if (o instanceof TicketVerifier) {
      return (TicketVerifier) o;
    }
    try {
      return (TicketVerifier) ((Class) o).newInstance();
    } catch (Exception e) {
      throw new UMRuntimeException(e, "Cannot create ticket verifier " + o);
    }
  }

  /**
   * This getter and the ones below return null while nothing is registered for their interface,
   * for example before the first initialize round.
   */
  public static IUMParameters getProperties() {
    return (IUMParameters) get(IUMParameters.class);
  }

  public static IUMFileIO getUMFileIO() {
    return (IUMFileIO) get(IUMFileIO.class);
  }

  public static IUserFactory getUserFactory() {
    return (IUserFactory) get(IUserFactory.class);
  }

  public static IGroupFactory getGroupFactory() {
    return (IGroupFactory) get(IGroupFactory.class);
  }

  public static IRoleFactory getRoleFactory() {
    return (IRoleFactory) get(IRoleFactory.class);
  }

  public static IPrincipalFactory getPrincipalFactory() {
    return (IPrincipalFactory) get(IPrincipalFactory.class);
  }

  public static IUserAccountFactory getUserAccountFactory() {
    return (IUserAccountFactory) get(IUserAccountFactory.class);
  }

  public static IServiceUserFactory getServiceUserFactory() {
    return (IServiceUserFactory) get(IServiceUserFactory.class);
  }

  public static IAnonymousUserFactory getAnonymousUserFactory() {
    return (IAnonymousUserFactory) get(IAnonymousUserFactory.class);
  }

  public static IUserMapping getUserMapping() {
    return (IUserMapping) get(IUserMapping.class);
  }

  public static IAuthentication getAuthenticator() {
    return (IAuthentication) get(IAuthentication.class);
  }

  public static ILogonAuthentication getLogonAuthenticator() {
    return (ILogonAuthentication) get(ILogonAuthentication.class);
  }

  public static ISystemLandscapeFactory getSystemLandscapeFactory() {
    return (ISystemLandscapeFactory) get(ISystemLandscapeFactory.class);
  }

  /**
   * The wrappers of all system landscapes; empty when no landscape factory is registered.
   */
  public static ArrayList getSystemLandscapeWrappers() {
    ISystemLandscapeFactory factory = getSystemLandscapeFactory();
    // Unlike getAclManager, a missing factory yields an empty list instead of an exception.
    if (factory == null) {
      return new ArrayList();
    }
    return factory.getSystemLandscapeWrappers();
  }

  /** The security policy of the security policy factory, null if there is none. */
  public static ISecurityPolicy getSecurityPolicy() {
    ISecurityPolicyFactory factory = (ISecurityPolicyFactory) get(ISecurityPolicyFactory.class);
    if (factory == null) {
      return null;
    }
    return factory.getSecurityPolicy();
  }

  /**
   * Throws instead of returning null when no ACL manager factory is registered.
   */
  public static IAclManager getAclManager(String applicationID) {
    IAclManagerFactory factory = (IAclManagerFactory) get(IAclManagerFactory.class);
    if (factory == null) {
      throw new UMRuntimeException("No ACL manager factory registered");
    }
    return factory.getAclManager(applicationID);
  }

  /** The application IDs of all ACL managers created so far. */
  public static String[] getAllAclManagers() {
    IAclManagerFactory factory = (IAclManagerFactory) get(IAclManagerFactory.class);
    if (factory == null) {
      return new String[0];
    }
    return factory.getAllAclManagers();
  }

  /** The security manager that checks the callers of protected methods, null if none is set. */
  public static SecurityManager getSecurityManager() {
    // Returns the JVM-wide security manager; nothing registered through initialize is consulted.
    return System.getSecurityManager();
  }
}
