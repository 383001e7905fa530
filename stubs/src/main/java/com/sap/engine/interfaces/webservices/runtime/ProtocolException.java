/*
 * Stand-in for the web-services runtime of the application server engine: checked exception.
 */
package com.sap.engine.interfaces.webservices.runtime;

public class ProtocolException extends Exception {

  public ProtocolException() {
    super();
  }

  public ProtocolException(String message) {
    super(message);
  }
}
