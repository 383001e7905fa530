// Stand-in for the application server engine: the registry where services publish their
// interfaces and find each other's.
package com.sap.engine.frame.container.registry;

public interface ObjectRegistry {

  /**
   * Publishes the service interface of the calling service under the service's name.
   */
  public void registerInterface(Object serviceInterface);

  public void unregisterInterface();

  /**
   * Publishes an interface under a name of its own; listeners get interfaceAvailable for it.
   */
  public void registerInterfaceProvider(String name, Object interfaceImpl);

  public void unregisterInterfaceProvider(String name);

  /**
   * The interface registered by the service with that name, or null.
   */
  public Object getServiceInterface(String serviceName);

  /**
   * The interface registered under that provider name, or null.
   */
  public Object getProvidedInterface(String name);
}
