// Stand-in for the application server engine's security service (service "security"): policy
// configurations with their roles, kept in the configuration manager (root "security"), and a
// user store whose groups are the service properties group.NAME=USER,USER,... (every user is
// also in "Everyone").
package com.sap.engine.services.security;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.core.thread.ThreadSystem;

public class SecurityServerFrame implements ApplicationServiceFrame {

  /** The engine's threads, whose thread context holds the caller's "security" object. */
  public static ThreadSystem threadContext;

  private static ApplicationServiceContext serviceContext;

  public static ApplicationServiceContext getServiceContext() {
    return serviceContext;
  }

  public void start(ApplicationServiceContext context) throws ServiceException {
    serviceContext = context;
    threadContext = context.getCoreContext().getThreadSystem();
    try {
      context.getContainerContext().getObjectRegistry().registerInterface(new SecurityContextImpl(context));
    } catch (Exception e) {
      throw new ServiceException("security service cannot start: " + e.getMessage(), e);
    }
  }

  public void stop() {
    serviceContext.getContainerContext().getObjectRegistry().unregisterInterface();
  }
}
