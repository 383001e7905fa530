package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.util.Map;

/**
 * Base of the services managers: a service (an interface) is served by an adapter instance,
 * either registered explicitly or created from the first of a list of adapter class names that
 * can be loaded on the running platform.
 */
public abstract class SAML2ServicesManagerBase {

  /**
   * @return a new instance of the named class.
   */
  protected abstract Object instantiateClass(String className) throws InstantiationException,
    IllegalAccessException, ClassNotFoundException;

  /**
   * @return the adapter instances, keyed by service interface.
   */
  protected abstract Map<Class, Object> getAdapterInstances();

  /**
   * Returns the adapter of a service: the registered one, else a new instance of the first of
   * the given classes that loads and implements the service (which is then kept).
   * 
   * @throws SAML2ServiceInstantiationException
   *             if none of the classes gives an adapter.
   */
  protected Object instantiateService(Class service, String[] adapterClassNames)
    throws SAML2ServiceInstantiationException {
    Map<Class, Object> adapters = getAdapterInstances();
    // Locking the map makes lookup, creation and put one step, so two threads never create two
    // adapters of one service.
    synchronized (adapters) {
      Object adapter = adapters.get(service);
      if (adapter != null) {
        return adapter;
      }
      Throwable lastError = null;
      if (adapterClassNames != null) {
        // Order matters: the first class that loads and implements the service wins.
        for (String className : adapterClassNames) {
          try {
            Object candidate = instantiateClass(className);
            // A class that loads but does not implement the service is skipped without setting
            // lastError.
            if (service.isInstance(candidate)) {
              adapters.put(service, candidate);
              return candidate;
            }
          } catch (ClassNotFoundException e) {
            lastError = e;
          } catch (Exception e) {
            lastError = e;
          } catch (LinkageError e) {
            lastError = e;
          }
        }
      }
      // The cause is the error of the last failing class. It is null when no names were given or
      // every class loaded without implementing the service.
      throw new SAML2ServiceInstantiationException("No adapter for service " + service.getName()
        + " could be instantiated", lastError);
    }
  }

  /**
   * Registers the adapter of a service, replacing any earlier one.
   */
  protected void registerServiceAdapter(Class service, Object adapterInstance) throws SAML2Exception {
    // The adapter is checked before the lock is taken, so a rejected adapter never reaches the
    // map.
    if (adapterInstance == null) {
      throw new SAML2Exception("The adapter of service " + service.getName() + " cannot be null");
    }
    if (!service.isInstance(adapterInstance)) {
      throw new SAML2Exception("The adapter " + adapterInstance.getClass().getName()
        + " does not implement service " + service.getName());
    }
    Map<Class, Object> adapters = getAdapterInstances();
    synchronized (adapters) {
      adapters.put(service, adapterInstance);
    }
  }

  /**
   * Unregisters the adapter of a service, if it is the registered one.
   */
  protected void unregisterServiceAdapter(Class service, Object adapterInstance) {
    Map<Class, Object> adapters = getAdapterInstances();
    synchronized (adapters) {
      // Identity comparison: an adapter replaced by a later registration is not removed by an
      // unregister from its old owner.
      if (adapters.get(service) == adapterInstance) {
        adapters.remove(service);
      }
    }
  }
}
