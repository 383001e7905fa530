// Stand-in for the application server engine: a message could not be delivered.
package com.sap.engine.frame.cluster;

public class ClusterException extends Exception {

  public ClusterException(String message) {
    super(message);
  }

  public ClusterException(String message, Throwable cause) {
    super(message, cause);
  }
}
