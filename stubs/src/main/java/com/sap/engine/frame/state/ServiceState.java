// Stand-in for the application server engine: the state of one service, with its properties
// (from the server settings) and its listener and management registrations.
package com.sap.engine.frame.state;

import com.sap.engine.frame.container.event.ContainerEventListener;

import java.util.Properties;

public interface ServiceState {

  public String getServiceName();

  public Properties getProperties();

  public String getProperty(String key);

  public String getProperty(String key, String defaultValue);

  public void registerContainerEventListener(ContainerEventListener listener);

  public void unregisterContainerEventListener();

  /**
   * Takes the management interface of the service (the ManagementInterface of the admin tools).
   */
  public void registerManagementInterface(Object managementInterface);

  public void unregisterManagementInterface();

  public Object getManagementInterface();
}
