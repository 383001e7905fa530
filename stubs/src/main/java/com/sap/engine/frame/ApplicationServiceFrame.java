// Stand-in for the application server engine: the frame of a service, started and stopped by the
// server boot (com.sap.engine.boot.Server).
package com.sap.engine.frame;

public interface ApplicationServiceFrame {

  /**
   * Called once when the server starts the service; the context gives access to the engine.
   */
  public void start(ApplicationServiceContext serviceContext) throws ServiceException;

  /**
   * Called when the server stops the service.
   */
  public void stop() throws ServiceRuntimeException;
}
