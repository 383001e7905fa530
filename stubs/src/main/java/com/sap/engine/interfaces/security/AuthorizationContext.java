// Stand-in for the application server engine's security service: authorization data of a policy
// configuration.
package com.sap.engine.interfaces.security;

public interface AuthorizationContext {

  public SecurityRoleContext getSecurityRoleContext();
}
