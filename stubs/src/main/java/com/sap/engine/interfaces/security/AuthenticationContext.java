// Stand-in for the application server engine's security service: the authentication of a policy
// configuration -- its stack of login modules, the JAAS entry of the policy configuration's name.
package com.sap.engine.interfaces.security;

import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

public interface AuthenticationContext {

  /**
   * The login modules of the stack (empty when none is configured).
   */
  public AppConfigurationEntry[] getLoginModules();

  /**
   * Replaces the stack; it is kept and used by logins with the policy configuration's name.
   */
  public void setLoginModules(AppConfigurationEntry[] loginModules);

  /**
   * Name of the policy configuration whose stack this one uses instead of its own (null: own).
   */
  public String getTemplate();

  /**
   * The authentication properties of the policy configuration.
   */
  public Map getProperties();
}
