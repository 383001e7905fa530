// Stand-in for the application server engine's security service (service "security"): policy
// configurations with their roles and login stacks, kept in the configuration manager (root
// "security"), and a user store whose groups are the service properties group.NAME=USER,USER,...
// (every user is also in "Everyone"), and login modules loginmodule.NAME=CLASS. It is the service
// interface and the interface provider "security". While it runs, a JAAS login by a policy configuration's
// name uses that policy configuration's stack (else the entry of the boot's login configuration).
package com.sap.engine.services.security;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.core.thread.ThreadSystem;

import javax.security.auth.login.Configuration;

public class SecurityServerFrame implements ApplicationServiceFrame {

  /** The engine's threads, whose thread context holds the caller's "security" object. */
  public static ThreadSystem threadContext;

  private static ApplicationServiceContext serviceContext;

  /** the login configuration before the service started */
  private Configuration base;

  public static ApplicationServiceContext getServiceContext() {
    return serviceContext;
  }

  public void start(ApplicationServiceContext context) throws ServiceException {
    serviceContext = context;
    threadContext = context.getCoreContext().getThreadSystem();
    try {
      base = currentLoginConfiguration();
      SecurityContextImpl security = new SecurityContextImpl(context, base);
      Configuration.setConfiguration(new PolicyLoginConfiguration(security));
      context.getContainerContext().getObjectRegistry().registerInterface(security);
      context.getContainerContext().getObjectRegistry().registerInterfaceProvider("security", security);
    } catch (Exception e) {
      throw new ServiceException("security service cannot start: " + e.getMessage(), e);
    }
  }

  /**
   * The login configuration installed now, or null when there is none.
   */
  private static Configuration currentLoginConfiguration() {
    try {
      return Configuration.getConfiguration();
    } catch (SecurityException e) {
      return null;
    }
  }

  public void stop() {
    serviceContext.getContainerContext().getObjectRegistry().unregisterInterfaceProvider("security");
    serviceContext.getContainerContext().getObjectRegistry().unregisterInterface();
    Configuration.setConfiguration(base);
  }
}
