/*
 * Stand-in for the web services service of the application server engine: starts the
 * web-services runtime stand-in and publishes it as the "webservices" interface. Its deployment
 * data lives in the configuration under webservices/deploy/services and webservices/deploy/proxies,
 * which it creates at the first start.
 */
package com.sap.engine.services.webservices;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;

public class WebServicesFrame implements ApplicationServiceFrame {

  private ApplicationServiceContext serviceContext;

  public void start(ApplicationServiceContext serviceContext) throws ServiceException {
    this.serviceContext = serviceContext;
    try {
      createDeployConfiguration();
    } catch (Exception e) {
      throw new ServiceException(e);
    }
    WebServicesRuntime runtime = new WebServicesRuntime();
    ServiceContainerContext container = (ServiceContainerContext) serviceContext.getContainerContext();
    container.getObjectRegistry().registerInterface(runtime);
    container.getObjectRegistry().registerInterfaceProvider("webservices", runtime);
  }

  private void createDeployConfiguration() throws Exception {
    ConfigurationHandler handler = ((ServiceContext) serviceContext).getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
    try {
      Configuration root;
      try {
        root = handler.openConfiguration("webservices", 1);
      } catch (com.sap.engine.frame.core.configuration.NameNotFoundException e) {
        root = handler.createRootConfiguration("webservices");
      }
      Configuration deploy = root.existsSubConfiguration("deploy") ? root.getSubConfiguration("deploy") : root.createSubConfiguration("deploy");
      if (!deploy.existsSubConfiguration("services")) {
        deploy.createSubConfiguration("services");
      }
      if (!deploy.existsSubConfiguration("proxies")) {
        deploy.createSubConfiguration("proxies");
      }
      handler.commit();
    } finally {
      handler.closeAllConfigurations();
    }
  }

  public void stop() {
    ServiceContainerContext container = (ServiceContainerContext) serviceContext.getContainerContext();
    container.getObjectRegistry().unregisterInterfaceProvider("webservices");
    container.getObjectRegistry().unregisterInterface();
  }
}
