// Stand-in for the application server engine's administration adapter: the components (services)
// on the cluster nodes.
package com.sap.engine.services.adminadapter.interfaces;

public interface ComponentAdministrator {

  public ComponentDescriptor getDescriptor(int clusterId, String component);
}
