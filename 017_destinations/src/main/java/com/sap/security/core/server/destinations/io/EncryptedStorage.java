/*
 * Keeps named Properties objects in a remote secure storage client context and offers list, read,
 * update, add and remove over them by name. Each public operation runs its private counterpart
 * inside AccessController.doPrivileged through a small PrivilegedAction inner class. That action
 * catches any exception and returns it as its result, and the public method then rethrows it by
 * type. The client context is looked up once through the service registry and then reused. Reads
 * are cached in an in-memory map that a configuration change listener, registered in init,
 * empties.
 */
package com.sap.security.core.server.destinations.io;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.configuration.ChangeEvent;
import com.sap.engine.frame.core.configuration.ConfigurationChangedListener;
import com.sap.exception.io.SAPIOException;
import com.sap.security.core.server.securestorage.SecureStorageRuntimeInterface;
import com.sap.security.core.server.securestorage.exception.ObjectDeletionException;
import com.sap.security.core.server.securestorage.exception.ObjectRetrievalException;
import com.sap.security.core.server.securestorage.exception.ObjectStorageException;
import com.sap.security.core.server.securestorage.exception.StorageLocationOpenException;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.server.util0.LRUHashMap;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;


public class EncryptedStorage implements StorageInterface, ConfigurationChangedListener {
  /**
   * Set only by init and read by getRemoteSecureStorageInternal for the registry lookup, so init
   * must run before any storage operation.
   */
  ApplicationServiceContext ctx = null;
  Properties initProperties = null;

  /**
   * Names the secure storage client context; init replaces it with the storage.context property
   * and keeps "Untitled" when that property is absent.
   */
  private String contextName = "Untitled";
  private final boolean cachingEnabled = true;
  private final int cacheSize =
    25;
  /**
   * The configuration name init subscribes to; any change event for it empties the read cache
   * through configurationChanged.
   */
  String configurationChangeSource = "securestorage";

  static final Location LOCATION =
    Location.getLocation(EncryptedStorage.class);

  final Category CATEGORY =
    Category.getCategory(Category.SYS_SECURITY, "destinations");

  /**
   * Filled on the first successful lookup and reused from then on; configurationChanged does not
   * reset it.
   */
  RemoteSecureStorageClientContextInterface remoteStorageClientContext = null;
  /**
   * Read cache keyed by entry name, built with 25, holding only Properties values that get has
   * fetched.
   */
  LRUHashMap hashmap = new LRUHashMap(25);


  public void init(ApplicationServiceContext ctx, Properties initProperties) {
    final String method = "init";

    contextName = initProperties.getProperty("storage.context", contextName);
    this.initProperties = initProperties;
    this.ctx = ctx;

    // A failure to register is logged and init still returns normally, but configuration changes
    // will then never clear the read cache.
    try {
      ((ServiceContext) ctx).getCoreContext().getConfigurationHandlerFactory()
        .getConfigurationHandler()
        .addConfigurationChangedListener(this, configurationChangeSource);
    } catch (Exception ex) {
      IDMessage message =
        EncryptedStorageMessage.ID0100_ERROR_CONFIGURATION_MANAGER.create(
          configurationChangeSource, ex.getClass(), ex.getMessage());
      EncryptedStorageMessage.ID0100_ERROR_CONFIGURATION_MANAGER_log(
        message,
        LOCATION,
        method,
        ex);
    }
  }


  /**
   * Returns the cached client context, or resolves it with privileges. A RemoteException from the
   * lookup is rethrown, while any other exception or a null context yields null.
   */
  private RemoteSecureStorageClientContextInterface getRemoteSecureStorage()
    throws RemoteException {
    final String secureStorageJNDI = "tc~sec~securestorage~service";
    final String method = "getRemoteSecureStorage";

    if (remoteStorageClientContext != null) {
      return remoteStorageClientContext;
    }

    LOCATION.entering("getRemoteSecureStorage");

    Object result = AccessController.doPrivileged(
        new GetRemoteSecureStoragePrivilegedAction());

    // The action hands back either the context or the exception it caught. A runtime exception,
    // such as a failed cast, matches neither branch and ends in the null return below.
    if (result instanceof RemoteException) {
        throw (RemoteException)result;
    } else if (result instanceof RemoteSecureStorageClientContextInterface) {
        remoteStorageClientContext = (RemoteSecureStorageClientContextInterface)result;
        LOCATION.exiting(remoteStorageClientContext);
        return remoteStorageClientContext;
    }

    LOCATION.exiting((Object)null);
    return null;
  }


  /**
   * PrivilegedAction.run cannot throw checked exceptions, so run returns the caught exception for
   * getRemoteSecureStorage to inspect.
   */
  public class GetRemoteSecureStoragePrivilegedAction implements PrivilegedAction {

    public GetRemoteSecureStoragePrivilegedAction() {
    }

    public Object run() {
        try {
            return getRemoteSecureStorageInternal();
        }
        catch (Exception ex) {
            LOCATION.catching(CATEGORY, ex);
            return ex;
        }
    }
  }

  /**
   * Does the actual lookup: it fetches the secure storage runtime from the object registry, then
   * asks it for the client context named by contextName and caches that context.
   */
  private RemoteSecureStorageClientContextInterface getRemoteSecureStorageInternal()
    throws RemoteException {
    final String secureStorageJNDI = "tc~sec~securestorage~service";
    final String method = "getRemoteSecureStorageInternal";

    if (remoteStorageClientContext != null) {
      return remoteStorageClientContext;
    }

    LOCATION.entering("getRemoteSecureStorageInternal");

    // The registry lookup runs with this class's loader as the thread context loader, and the
    // caller's loader is put back before the client context is requested.
    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
    // resolve secure storage service
    SecureStorageRuntimeInterface secureStorageInterface =
      (SecureStorageRuntimeInterface) ((ServiceContainerContext) ctx.getContainerContext())
        .getObjectRegistry().getServiceInterface(secureStorageJNDI);

    Thread.currentThread().setContextClassLoader(oldClassLoader);

    remoteStorageClientContext = secureStorageInterface.getSecureStorageClientContext(contextName);

    LOCATION.exiting();

    return remoteStorageClientContext;
  }

  /**
   * Returns the IDs stored in the context. An IOException from the action is rethrown. Any other
   * exception, such as a null client context causing a NullPointerException, makes list return
   * null.
   */
  public String[] list() throws IOException{
    final String method = "list";

    LOCATION.entering("list");

    Object result = AccessController.doPrivileged(
      new ListPrivilegedAction());

    LOCATION.exiting(result);

    if (result instanceof String[]) {
      return (String[])result;
    }
    else if (result instanceof IOException) {
      throw (IOException)result;
    }

    return null;
  }

  private String[] listInternal() throws IOException {
    final String method = "listInternal";

    LOCATION.entering("listInternal");

    try {
      String[] result;

      result = getRemoteSecureStorage().getObjectIDs();

      LOCATION.exiting(result);

      return result;
    } catch (ObjectRetrievalException e) {
      // treated the same as an empty storage location
      LOCATION.exiting();
      return new String[0];
    } catch (final StorageLocationOpenException e) {
      // A location that cannot be opened is logged and wrapped in an SAPIOException whose text
      // adds the nested exception's message.
      IDMessage message =
        EncryptedStorageMessage.ID0002_ERROR_READING_LIST.create(
          e.getClass(),
          contextName,
          e.getMessage());
      EncryptedStorageMessage.ID0002_ERROR_READING_LIST_log(
        message,
        LOCATION,
        method,
        e);

      LOCATION.exiting();
      throw new SAPIOException("Unable to load list" + e.getMessage() + "("
        + e.getNestedException().getMessage() + ")",
      e);
    }catch (final RemoteException e) {
      // A remote failure, including one from resolving the client context, is logged the same way
      // and wrapped without a nested message.
      IDMessage message =
        EncryptedStorageMessage.ID0002_ERROR_READING_LIST.create(
          e.getClass(),
          contextName,
          e.getMessage());
      EncryptedStorageMessage.ID0002_ERROR_READING_LIST_log(
        message,
        LOCATION,
        method,
        e);

      LOCATION.exiting();
      throw new SAPIOException("Unable to load list" + e.getMessage(),
        e);
    }
  }

  /**
   * Runs listInternal with privileges and returns either the ID array or the exception it caught.
   */
  public class ListPrivilegedAction implements PrivilegedAction {

    public ListPrivilegedAction() {

    }

    public Object run() {
        try {
            return listInternal();
        }
        catch (Exception ex) {
            LOCATION.catching(CATEGORY, ex);
            return ex;
        }

    }
  }


  /**
   * Serves a cached entry when present. Otherwise it reads the entry with privileges and caches
   * it. For example, two calls for the same name make one remote read, and after a configuration
   * change event the next call reads remotely again.
   */
  public Properties get(String name)
    throws IOException, RemoteException {
    final String method = "get";

    LOCATION.entering("get");

    Object result = hashmap.get(name);

    // Only a miss reaches the secure storage. A hit never checks whether the stored object has
    // since changed.
    if (result == null) {
        result =  AccessController.doPrivileged(
        new ReadEntryPrivilegedAction(name));

        // Exceptions and null results are not cached, so a failed read is retried on the next
        // call.
        if (result instanceof Properties) {
            hashmap.put(name, result);
        }
    }


    LOCATION.exiting(result);

    // Results that are neither Properties nor one of these exceptions make get return null.
    // Examples are a missing object that comes back as null, or a runtime exception from the
    // action.
    if (result instanceof Properties) {
        return (Properties)result;
    }
    else if (result instanceof IOException) {
        throw (IOException)result;
    }
    else if (result instanceof RemoteException) {
        throw (RemoteException)result;
    }

    return null;
  }

  /**
   * Fetches the stored object and casts it to Properties. A stored object of another type causes a
   * ClassCastException, which the action returns and get turns into null.
   */
  private Properties getInternal(String name)
    throws IOException, RemoteException {
    final String method = "get";

    LOCATION.entering("get");

    try {
      RemoteSecureStorageClientContextInterface remoteSecSto = getRemoteSecureStorage();

      Properties p = (Properties)remoteSecSto.retrieveObject(name);
      LOCATION.exiting();
      return p;
    } catch (final ObjectRetrievalException ex) {
      IDMessage message =
        EncryptedStorageMessage.ID0003_ERROR_GET.create(
          ex.getClass(),
          contextName,
          name,
          ex.getMessage());
      EncryptedStorageMessage.ID0003_ERROR_GET_log(message, LOCATION, method, ex);

      LOCATION.exiting();
      throw new SAPIOException("Error reading connection properties:" + ex.getMessage() + "("
        + ex.getNestedException().getMessage() + ")",
      ex);
    }
  }

  /**
   * Carries the entry name into the privileged read and returns either the Properties or the
   * caught exception.
   */
  public class ReadEntryPrivilegedAction implements PrivilegedAction {

    String name;

    ReadEntryPrivilegedAction(String name) {
        this.name = name;
    }

    public Object run() {
        try {
            return getInternal(name);
        }
        catch (Exception ex) {
            LOCATION.catching(CATEGORY, ex);
            return ex;
        }

    }
  }

  /**
   * Replaces an entry with privileges. IOException and RuntimeException results are rethrown, and
   * any other exception is not.
   */
  public void update(String name, Properties p)
    throws IOException {
    final String method = "updateInternal";

    LOCATION.entering("updateInternal");

    Object result = AccessController.doPrivileged(
        new UpdateEntryPrivilegedAction(name, p));

    LOCATION.exiting((Object)null);

    // A null result means the action finished without an exception. Runtime exceptions
    // returned by the action are rethrown as they are.
    if (result == null) {
        return;
    }
    else if (result instanceof IOException) {
        throw (IOException)result;
    }
    else if (result instanceof RuntimeException) {
        throw (RuntimeException)result;
    }
  }

  /**
   * Carries the name and new properties into the privileged update.
   */
  public class UpdateEntryPrivilegedAction implements PrivilegedAction {

    String name;
    Properties destinationProperties;

    UpdateEntryPrivilegedAction(String name, Properties destinationProperties) {
        this.name = name;
        this.destinationProperties = destinationProperties;
    }

    public Object run() {
        try {
            updateInternal(name, destinationProperties);
        }
        catch (Exception ex) {
            LOCATION.catching(CATEGORY, ex);
            return ex;
        }

        // A null result tells update that the store succeeded.
        return null;
    }
  }


  /**
   * Deletes the old object and then stores the new one under the same name. A failed delete does
   * not stop the store.
   */
  private void updateInternal(String name, Properties p)
    throws IOException {
    final String method = "updateInternal";

    LOCATION.entering("updateInternal");

    try {
      RemoteSecureStorageClientContextInterface remoteSecureStorage = getRemoteSecureStorage();

      try {
        // remove old object if there is one
        remoteSecureStorage.deleteObject(name);
      } catch (Exception ex) {
        LOCATION.log(Severity.ERROR, CATEGORY, "updateInternal", new Object[]{ex});
        // logged only, the new object is stored anyway
      }

      // Only an ObjectStorageException from here is logged and wrapped. A RemoteException from
      // resolving the client context passes through unchanged as an IOException.
      remoteSecureStorage.storeObject(p, name);
      LOCATION.exiting();
    } catch (final ObjectStorageException ex) {
      IDMessage message =
        EncryptedStorageMessage.ID0004_ERROR_UPDATE.create(
          ex.getClass(),
          contextName,
          name,
          ex.getMessage());
      EncryptedStorageMessage.ID0004_ERROR_UPDATE_log(
        message,
        LOCATION,
        method,
        ex);

      LOCATION.exiting();
      throw new SAPIOException("Error storing connection properties:" + ex.getMessage() + "("
        + ex.getNestedException().getMessage() + ")",
      ex);
    }
  }

  /**
   * Stores a new entry with privileges and rethrows IOException or RemoteException results. Other
   * exceptions returned by the action do not reach the caller.
   */
  public void add(String name, Properties p)
    throws IOException, RemoteException {
      final String method = "add";

      LOCATION.entering("add");
      Object result = AccessController.doPrivileged(
        new AddEntryPrivilegedAction(name, p));

      LOCATION.exiting((Object)null);

      if (result == null) {
        return;
      }
      else if (result instanceof IOException) {
        throw (IOException)result;
      }
      else if (result instanceof RemoteException) {
        throw (RemoteException)result;
      }
  }

  /**
   * Carries the name and properties into the privileged add and returns null on success.
   */
  public class AddEntryPrivilegedAction implements PrivilegedAction {

    String name;
    Properties destinationProperties;

    AddEntryPrivilegedAction(String name, Properties destinationProperties) {
        this.name = name;
        this.destinationProperties = destinationProperties;
    }

    public Object run() {
        try {
            addInternal(name, destinationProperties);
        }
        catch (Exception ex) {
            LOCATION.catching(CATEGORY, ex);
            return ex;
        }

        return null;
    }
  }

  /**
   * Unlike updateInternal, this stores without deleting an existing object of the same name first.
   */
  private void addInternal(String name, Properties p)
    throws IOException, RemoteException {
    final String method = "addInternal";

    LOCATION.entering("addInternal");

    try {
      // Returns before reaching an exiting trace on success. Only the failure path below records
      // one.
      getRemoteSecureStorage().storeObject(p, name);
      return;
    } catch (final ObjectStorageException ex) {
      IDMessage message =
        EncryptedStorageMessage.ID0005_ERROR_ADD.create(
          ex.getClass(),
          contextName,
          name,
          ex.getMessage());
      EncryptedStorageMessage.ID0005_ERROR_ADD_log(
        message,
        LOCATION,
        method,
        ex);

      LOCATION.exiting();
      throw new SAPIOException("Error storing connection properties:" + ex.getMessage() + "("
        + ex.getNestedException().getMessage() + ")",
      ex);
    }
  }

  /**
   * Deletes an entry with privileges. The cached copy in the read map is not removed here, so only
   * a configuration change event clears it.
   */
  public void remove(String name)
    throws IOException {
      final String method = "remove";

      LOCATION.entering("remove");

      Object result = AccessController.doPrivileged(
        new RemovePrivilegedAction(name));

      LOCATION.exiting((Object)null);

      if (result == null) {
        return;
      }
      else if (result instanceof IOException) {
        throw (IOException)result;
      }
      else if (result instanceof RuntimeException) {
        throw (RuntimeException)result;
      }
  }

  /**
   * Carries the entry name into the privileged delete and returns null on success.
   */
  public class RemovePrivilegedAction implements PrivilegedAction {

    String name;

    RemovePrivilegedAction(String name) {
        this.name = name;
    }

    public Object run() {
        try {
            removeInternal(name);
        }
        catch (Exception ex) {
            LOCATION.catching(CATEGORY, ex);
            return ex;
        }

        return null;
    }
  }

  /**
   * Deletes the named object. A deletion failure is logged and rethrown as an SAPIOException.
   */
  private void removeInternal(String name)
    throws IOException {
    final String method = "removeInternal";

    LOCATION.entering("removeInternal");

    try {
      getRemoteSecureStorage().deleteObject(name);
      return;
    } catch (final ObjectDeletionException ex) {
      IDMessage message =
        EncryptedStorageMessage.ID0006_ERROR_REMOVE.create(
          ex.getClass(),
          contextName,
          name,
          ex.getMessage());
      EncryptedStorageMessage.ID0006_ERROR_REMOVE_log(
        message,
        LOCATION,
        method,
        ex);

      SAPIOException e = new SAPIOException("Error reading connection properties:" + ex.getMessage() + "("
        + ex.getNestedException().getMessage() + ")",
      ex);

      LOCATION.exiting(e);

      throw e;
    }
  }

  /**
   * Asks the storage whether the named entry is kept securely. Any exception, including a null
   * client context, is traced and answered with false.
   */
  public boolean isStoredEncrypted(String destinationName) {
      final String method = "isStoredEncrypted";

      LOCATION.entering("isStoredEncrypted");

     try {
          // This call runs without doPrivileged, unlike the other operations, so it uses the
          // caller's own permissions.
          boolean result = getRemoteSecureStorage().isSecure(destinationName);

          LOCATION.exiting(new Boolean(result));
          return result;
      }
      catch (Exception ex) {
          LOCATION.exiting(ex);
          return false;
      }

  }



  /**
   * Called for changes to the subscribed configuration. Emptying the whole map forces every
   * following get to read from the secure storage again.
   */
  public void configurationChanged(ChangeEvent e) {
    // clear hashmap in case of any notification of configuration changes
    hashmap.clear();
  }

}
