/*
 * Stand-in for the web services service of the application server engine: starts the
 * web-services runtime stand-in and publishes it as the "webservices" interface.
 */
package com.sap.engine.services.webservices;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.container.ServiceContainerContext;

public class WebServicesFrame implements ApplicationServiceFrame {

  private ApplicationServiceContext serviceContext;

  public void start(ApplicationServiceContext serviceContext) throws ServiceException {
    this.serviceContext = serviceContext;
    WebServicesRuntime runtime = new WebServicesRuntime();
    ServiceContainerContext container = (ServiceContainerContext) serviceContext.getContainerContext();
    container.getObjectRegistry().registerInterface(runtime);
    container.getObjectRegistry().registerInterfaceProvider("webservices", runtime);
  }

  public void stop() {
    ServiceContainerContext container = (ServiceContainerContext) serviceContext.getContainerContext();
    container.getObjectRegistry().unregisterInterfaceProvider("webservices");
    container.getObjectRegistry().unregisterInterface();
  }
}
