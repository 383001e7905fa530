// Stand-in for the application server engine: events of the service container, sent to the
// listener a service registers through its ServiceState.
package com.sap.engine.frame.container.event;

import java.util.Properties;

public interface ContainerEventListener {

  public void containerStarted();

  public void beginContainerStop();

  public void serviceStarted(String serviceName, Object serviceInterface);

  public void serviceNotStarted(String serviceName);

  public void beginServiceStop(String serviceName);

  public void serviceStopped(String serviceName);

  public void interfaceAvailable(String interfaceName, Object interfaceImpl);

  public void interfaceNotAvailable(String interfaceName);

  public void serviceInterfaceRegistered(String serviceName, Object serviceInterface);

  public void serviceInterfaceUnregistered(String serviceName);

  public void markForShutdown(long timeout);

  public boolean setServiceProperty(String key, String value);

  public boolean setServiceProperties(Properties serviceProperties);
}
