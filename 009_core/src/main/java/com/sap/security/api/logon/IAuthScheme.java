package com.sap.security.api.logon;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * An authentication scheme: a named, prioritized login module stack with its logon front end.
 */
public interface IAuthScheme {

  public String getName();

  public int getPriority();

  /**
   * The JAAS configuration entries that make up the scheme's login module stack.
   */
  public AppConfigurationEntry[] getModules();

  public ILogonFrontend getLogonFrontend();

  public String getAuthenticationTemplate();
}
