/*
 * Returns a new ServerSecurityProtocol on every newInstance call, giving each one the service
 * context passed in at construction. The constructor is protected, so only this package or
 * subclasses can create the factory.
 */
package com.sap.security.core.server.ws.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.interfaces.webservices.runtime.Protocol;
import com.sap.engine.interfaces.webservices.runtime.component.ProtocolFactory;

public class SecurityProtocolFactory implements ProtocolFactory {

  private ApplicationServiceContext serviceContext;

  protected SecurityProtocolFactory(ApplicationServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  public Protocol newInstance() {
    return new ServerSecurityProtocol(serviceContext);
  }
}
