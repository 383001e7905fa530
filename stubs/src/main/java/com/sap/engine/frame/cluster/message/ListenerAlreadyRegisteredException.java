// Stand-in for the application server engine: the service has a message listener already.
package com.sap.engine.frame.cluster.message;

import com.sap.engine.frame.cluster.ClusterException;

public class ListenerAlreadyRegisteredException extends ClusterException {

  public ListenerAlreadyRegisteredException(String message) {
    super(message);
  }
}
