package com.sap.security.api.permissions;

/**
 * A name permission with a comma separated list of actions; see the user management's
 * {@link com.sap.security.core.role.permissions.ActionPermission}, which does the matching.
 */
public class ActionPermission extends com.sap.security.core.role.permissions.ActionPermission {

  private static final long serialVersionUID = 1L;

  /**
   * Adds no behavior; it gives the core permission class a name in the API package.
   */
  public ActionPermission(String name, String actions) {
    super(name, actions);
  }
}
