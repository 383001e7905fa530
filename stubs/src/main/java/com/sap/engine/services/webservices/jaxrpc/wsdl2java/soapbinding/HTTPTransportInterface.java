/*
 * Stand-in for the web-services client runtime of the application server engine (proxies and
 * their protocol chain): the HTTP transport of a call: endpoint and
 * request headers, set by protocols before the request is sent.
 */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding;

import java.util.Enumeration;

public interface HTTPTransportInterface {

  /** The names of the request headers set so far. */
  Enumeration listHeaders();

  void setHeader(String name, String value);

  void setEndpoint(String url);
}
