// Stand-in for the application server engine's security service: tells the callback handler the
// state the authentication reached (one instance per state).
package com.sap.engine.interfaces.security.auth;

import javax.security.auth.callback.Callback;

public final class AuthStateCallback implements Callback {

  public static final AuthStateCallback PASSED = new AuthStateCallback("PASSED");

  public static final AuthStateCallback FAILED = new AuthStateCallback("FAILED");

  public static final AuthStateCallback LOGOUT_SUCCESSFUL = new AuthStateCallback("LOGOUT_SUCCESSFUL");

  private final String name;

  private AuthStateCallback(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
