// Stand-in for the application server engine's security library: asks the callback handler for
// the new password (first handling) and its confirmation (second handling) of a password change.
package com.sap.engine.lib.security;

import javax.security.auth.callback.PasswordCallback;

public class PasswordChangeCallback extends PasswordCallback {

  private static final long serialVersionUID = 1L;

  public PasswordChangeCallback(String prompt, boolean echoOn) {
    super(prompt, echoOn);
  }
}
