/*
 * Stand-in for the web-services runtime of the application server engine: the HTTP transport of a
 * SOAP call: the servlet request.
 */
package com.sap.engine.interfaces.webservices.runtime.soaphttp;

import com.sap.engine.interfaces.webservices.runtime.Transport;

public interface HTTPTransport extends Transport {

  /** The javax.servlet.ServletRequest of the call. */
  Object getRequest();
}
