// Stand-in for the application server engine's security service: base class of the engine's
// login modules.
package com.sap.engine.interfaces.security.auth;

import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMFactory;

import java.util.Date;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public abstract class AbstractLoginModule implements LoginModule {

  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
  }

  /**
   * Reads the user's current data from the user store (the user management), failing when the
   * user is unknown, locked or outside its validity.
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
    checkAccount(account);
  }

  /**
   * Refuses an account that is locked or outside its validity (valid from / valid to).
   */
  protected static void checkAccount(IUserAccount account) throws LoginException {
    if (account.isLocked()) {
      throw new AccountLockedException("user " + account.getLogonUid() + " is locked");
    }
    Date now = new Date();
    if ((account.getValidFromDate() != null && now.before(account.getValidFromDate()))
        || (account.getValidToDate() != null && now.after(account.getValidToDate()))) {
      throw new FailedLoginException("the account of " + account.getLogonUid() + " is not valid now");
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
