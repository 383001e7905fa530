package com.sap.security.api.permissions;

import java.security.BasicPermission;

/**
 * A permission given by its name only. Names are dot-separated; "*" and a trailing ".*" stand
 * for any name and any name below a prefix.
 */
public class NamePermission extends BasicPermission {

  private static final long serialVersionUID = 1L;

  public NamePermission(String name) {
    super(name);
  }

  /**
   * The actions go to BasicPermission, which ignores them; only the name counts.
   */
  public NamePermission(String name, String actions) {
    super(name, actions);
  }
}
