// Stand-in for the application server engine's administration adapter: properties of the services
// on the cluster nodes.
package com.sap.engine.services.adminadapter.interfaces;

public interface ServiceAdministrator {

  /**
   * A property of a service on a node, or null. The dispatcher node's service "http" has the
   * property "Ports": "(Port: N, Type: http, BindAddress: HOST)" for each port it serves.
   */
  public String getServiceProperty(int clusterId, String service, String key);
}
