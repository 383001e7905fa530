// Stand-in for the application server engine's security service: a role, granted to groups and
// users.
package com.sap.engine.interfaces.security;

public interface SecurityRole {

  public void addGroup(String group);

  public void addUser(String user);

  /**
   * Whether the caller (the principal of the current thread's security session) is one of the
   * role's users or in one of its groups.
   */
  public boolean isCallerInRole();
}
