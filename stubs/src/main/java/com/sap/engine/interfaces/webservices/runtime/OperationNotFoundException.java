/*
 * Stand-in for the web-services runtime of the application server engine: checked exception.
 */
package com.sap.engine.interfaces.webservices.runtime;

public class OperationNotFoundException extends Exception {

  public OperationNotFoundException() {
    super();
  }

  public OperationNotFoundException(String message) {
    super(message);
  }
}
