// Stand-in for the application server engine's security library: a JAAS callback handler that
// answers the name and password callbacks with a given user name and password.
package com.sap.engine.lib.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class BasicPasswordCallbackHandler implements CallbackHandler {

  private final String user;

  private final char[] password;

  public BasicPasswordCallbackHandler(String user, String password) {
    this.user = user;
    this.password = password == null ? null : password.toCharArray();
  }

  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    for (int i = 0; i < callbacks.length; i++) {
      if (callbacks[i] instanceof NameCallback) {
        ((NameCallback) callbacks[i]).setName(user);
      } else if (callbacks[i] instanceof PasswordCallback) {
        ((PasswordCallback) callbacks[i]).setPassword(password);
      } else {
        throw new UnsupportedCallbackException(callbacks[i]);
      }
    }
  }
}
