package com.sap.security.api.logon;

import com.sap.security.api.IAuthentication;
import com.sap.security.api.IUser;

/**
 * Authentication with authentication schemes and their logon front ends.
 */
public interface ILogonAuthentication extends IAuthentication {

  public ILogonFrontend getLogonFrontend(String authscheme);

  /**
   * Tells whether logging on with the named scheme is enough for this user.
   */
  public boolean isAuthSchemeSufficient(IUser user, String authscheme);
}
