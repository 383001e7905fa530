/*
 * Stand-in for the web-services runtime of the application server engine: checked exception of the deployment hooks.
 */
package com.sap.engine.interfaces.webservices.server.deploy;

public class WSWarningException extends Exception {

  public WSWarningException(String message) {
    super(message);
  }
}
