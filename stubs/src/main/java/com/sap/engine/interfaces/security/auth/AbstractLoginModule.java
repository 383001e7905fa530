// Stand-in for the application server engine's security service: base class of the engine's
// login modules.
package com.sap.engine.interfaces.security.auth;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public abstract class AbstractLoginModule implements LoginModule {

  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
  }

  /**
   * Throws the failure of the user's login as a LoginException with that cause.
   */
  protected void throwUserLoginException(Exception e) throws LoginException {
    if (e instanceof LoginException) {
      throw (LoginException) e;
    }
    LoginException loginException = new LoginException(e.getMessage());
    loginException.initCause(e);
    throw loginException;
  }
}
