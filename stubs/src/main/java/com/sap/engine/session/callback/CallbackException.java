// Stand-in for the application server engine's session management: a callback handler failed.
package com.sap.engine.session.callback;

public class CallbackException extends Exception {

  public CallbackException(Throwable cause) {
    super(cause);
  }
}
