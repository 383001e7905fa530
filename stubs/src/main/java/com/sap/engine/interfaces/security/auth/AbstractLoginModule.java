// Stand-in for the application server engine's security service: base class of the engine's
// login modules.
package com.sap.engine.interfaces.security.auth;

import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMFactory;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public abstract class AbstractLoginModule implements LoginModule {

  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
  }

  /**
   * Reads the user's current data from the user store (the user management), failing when the
   * user is unknown or locked.
   */
  protected void refreshUserInfo(String userName) throws LoginException {
    IUserAccount account;
    try {
      UMFactory.getUserAccountFactory().invalidateCacheEntryByLogonId(userName);
      account = UMFactory.getUserAccountFactory().getUserAccountByLogonId(userName);
    } catch (Exception e) {
      LoginException unknown = new LoginException("user " + userName + " cannot be read from the user store: " + e.getMessage());
      unknown.initCause(e);
      throw unknown;
    }
    if (account.isLocked()) {
      throw new AccountLockedException("user " + userName + " is locked");
    }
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
