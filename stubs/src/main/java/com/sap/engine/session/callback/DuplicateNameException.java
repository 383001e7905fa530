// Stand-in for the application server engine's session management: a callback handler of that
// name is registered already.
package com.sap.engine.session.callback;

public class DuplicateNameException extends Exception {

  public DuplicateNameException(String message) {
    super(message);
  }
}
