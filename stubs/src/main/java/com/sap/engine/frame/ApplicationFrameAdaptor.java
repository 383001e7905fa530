// Stand-in for the application server engine: base class of service frames that take their
// context through getServiceContext() and start with the no-argument start().
package com.sap.engine.frame;

public abstract class ApplicationFrameAdaptor implements ApplicationServiceFrame {

  private ApplicationServiceContext serviceContext;

  public void start(ApplicationServiceContext serviceContext) throws ServiceException {
    this.serviceContext = serviceContext;
    start();
  }

  public abstract void start() throws ServiceException;

  public abstract void stop() throws ServiceRuntimeException;

  public ApplicationServiceContext getServiceContext() {
    return serviceContext;
  }
}
