// Stand-in for the application server engine's session management: the client context cannot be
// had.
package com.sap.engine.session.usr;

public class UserContextException extends Exception {

  public UserContextException(String message) {
    super(message);
  }
}
