package com.sap.security.core.role.permissions;

/**
 * The name permission of the user management; the same as the API's
 * {@link com.sap.security.api.permissions.NamePermission}.
 */
public class NamePermission extends com.sap.security.api.permissions.NamePermission {

  /**
   * A fixed serialVersionUID keeps serialized instances readable while the class stays compatible.
   */
  static final long serialVersionUID = 1L;

  public NamePermission(String name) {
    super(name);
  }

  public NamePermission(String name, String actions) {
    super(name, actions);
  }
}
