// Stand-in for the application server engine: thrown by service frames when they fail to
// stop or run.
package com.sap.engine.frame;

public class ServiceRuntimeException extends RuntimeException {

  public ServiceRuntimeException(String message) {
    super(message);
  }

  public ServiceRuntimeException(Throwable cause) {
    super(cause);
  }

  public ServiceRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
