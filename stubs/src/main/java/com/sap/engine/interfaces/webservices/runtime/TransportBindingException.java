/*
 * Stand-in for the web-services runtime of the application server engine: checked exception.
 */
package com.sap.engine.interfaces.webservices.runtime;

public class TransportBindingException extends Exception {

  public TransportBindingException() {
    super();
  }

  public TransportBindingException(String message) {
    super(message);
  }
}
