// Stand-in for the application server engine's security service: the security context (the
// service interface of the service "security"), and the context of each policy configuration
// (a component's roles).
package com.sap.engine.interfaces.security;

import com.sap.engine.interfaces.security.userstore.UserStoreFactory;

public interface SecurityContext {

  /**
   * The context of the named policy configuration, or null if it is not registered.
   */
  public SecurityContext getPolicyConfigurationContext(String policyConfiguration);

  public void registerPolicyConfiguration(String policyConfiguration);

  /**
   * Registers the policy configuration of a component (a web app) whose login stack is that of
   * the policy configuration or login configuration entry template, until its own is set.
   */
  public void registerPolicyConfiguration(String policyConfiguration, String template);

  public String[] listPolicyConfigurations();

  public AuthorizationContext getAuthorizationContext();

  public AuthenticationContext getAuthenticationContext();

  /**
   * Groups changes of the policy configurations, written together on commitModifications().
   */
  public ModificationContext getModificationContext();

  public UserStoreFactory getUserStoreContext();
}
