/*
 * Stand-in for the web-services client runtime of the application server engine (proxies and
 * their protocol chain): a protocol failed to handle a message of the call.
 */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

public class ClientProtocolException extends Exception {

  public ClientProtocolException(String message) {
    super(message);
  }
}
