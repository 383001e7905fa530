// Stand-in for the application server engine's security service: the login module that checks a
// user name and password (from the callback handler) against the user management's accounts,
// counting failed attempts (the security policy locks the password at its limit). A locked account
// and one outside its validity (valid from / valid to) are refused.
package com.sap.engine.services.security.server.jaas;

import com.sap.engine.interfaces.security.auth.AbstractLoginModule;
import com.sap.engine.lib.security.Principal;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMFactory;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class BasicPasswordLoginModule extends AbstractLoginModule {

  protected Subject subject;

  protected CallbackHandler callbackHandler;

  protected Map sharedState;

  private Principal principal;

  protected String user;

  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
    super.initialize(subject, callbackHandler, sharedState, options);
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
  }

  /**
   * Without a user name in the request the module is ignored (false).
   */
  public boolean login() throws LoginException {
    NameCallback name = new NameCallback("User: ");
    PasswordCallback password = new PasswordCallback("Password: ", false);
    try {
      callbackHandler.handle(new Callback[] {name, password});
    } catch (Exception e) {
      throwUserLoginException(e);
    }
    if (name.getName() == null || name.getName().length() == 0) {
      return false;
    }
    char[] secret = password.getPassword();
    password.clearPassword();
    try {
      IUserAccount account = UMFactory.getUserAccountFactory().getUserAccountByLogonId(name.getName());
      if (secret == null || !account.checkPassword(new String(secret))) {
        // counted, so that the security policy locks the password after too many
        IUserAccount mutable = UMFactory.getUserAccountFactory().getMutableUserAccount(account.getUniqueID());
        mutable.incrementFailedLogonAttempts();
        mutable.save();
        mutable.commit();
        throw new FailedLoginException("wrong user name or password");
      }
      checkAccount(account);
      if (account.getFailedLogonAttempts() > 0) {
        IUserAccount mutable = UMFactory.getUserAccountFactory().getMutableUserAccount(account.getUniqueID());
        mutable.resetFailedLogonAttempts();
        mutable.save();
        mutable.commit();
      }
    } catch (LoginException e) {
      throw e;
    } catch (Exception e) {
      // an unknown user is answered like a wrong password
      FailedLoginException failed = new FailedLoginException("wrong user name or password");
      failed.initCause(e);
      throw failed;
    }
    user = name.getName();
    sharedState.put("javax.security.auth.login.name", user);
    return true;
  }

  public boolean commit() {
    if (user == null) {
      return false;
    }
    principal = new Principal(user);
    subject.getPrincipals().add(principal);
    return true;
  }

  public boolean abort() {
    return logout();
  }

  public boolean logout() {
    if (principal != null) {
      subject.getPrincipals().remove(principal);
    }
    principal = null;
    user = null;
    return true;
  }
}
