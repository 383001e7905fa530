// Stand-in for the application server engine's security service: the roles of a policy
// configuration.
package com.sap.engine.interfaces.security;

public interface SecurityRoleContext {

  /**
   * Adds the role (kept when it exists) and returns it.
   */
  public SecurityRole addSecurityRole(String name);

  /**
   * The role, or null if the policy configuration has none of that name.
   */
  public SecurityRole getSecurityRole(String name);
}
