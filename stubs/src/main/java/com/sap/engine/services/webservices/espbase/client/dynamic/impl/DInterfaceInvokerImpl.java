/*
 * Stand-in for the web-services client runtime of the application server engine: a dynamic
 * (IDE) proxy, which calls the service through the generated stub it wraps.
 */
package com.sap.engine.services.webservices.espbase.client.dynamic.impl;

import com.sap.engine.services.webservices.jaxrpc.wsdl2java.BaseGeneratedStub;

public class DInterfaceInvokerImpl {

  private final BaseGeneratedStub stub;

  public DInterfaceInvokerImpl(BaseGeneratedStub stub) {
    this.stub = stub;
  }

  public BaseGeneratedStub getStubInstance() {
    return stub;
  }
}
