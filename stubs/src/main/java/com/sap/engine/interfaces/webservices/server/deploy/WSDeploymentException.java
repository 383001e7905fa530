/*
 * Stand-in for the web-services runtime of the application server engine: checked exception of the deployment hooks.
 */
package com.sap.engine.interfaces.webservices.server.deploy;

public class WSDeploymentException extends Exception {

  public WSDeploymentException(String message) {
    super(message);
  }
}
