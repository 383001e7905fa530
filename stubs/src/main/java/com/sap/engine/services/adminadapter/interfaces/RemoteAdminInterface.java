// Stand-in for the application server engine's administration adapter (service interface of
// "adminadapter").
package com.sap.engine.services.adminadapter.interfaces;

public interface RemoteAdminInterface {

  /**
   * The administration of the services (also a ComponentAdministrator).
   */
  public ServiceAdministrator getServiceAdministrator();
}
