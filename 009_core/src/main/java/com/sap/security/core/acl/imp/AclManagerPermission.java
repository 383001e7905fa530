package com.sap.security.core.acl.imp;

import com.sap.security.core.role.permissions.NamePermission;

import java.security.Permission;

/**
 * Class AclManagerPermission
 *
 * 
 */
public class AclManagerPermission extends NamePermission {
  static final long serialVersionUID = -5370785573056296294L;

  /**
   * Constructor. Creates a new instance of class <code>AclManagerPermission</code>
   *
   * @param name is the value of the permission
   */
  public AclManagerPermission(String name) {
    super(name);
  }

  /**
   * Constructor. Creates a new instance of class
   * <code>AclManagerPermission</code>. This is provided for subclasses.
   *
   * @param name is the value of the permission
   * @param actions ignored by this constructor
   */
  public AclManagerPermission(String name, String actions) {
    // The actions string is not used.
    super(name);
  }



public boolean implies(Permission p) {
    // The exact class must match, so a subclass instance neither implies nor is implied by this
    // class.
    if ((p == null) || (p.getClass() != getClass())) {
      return false;
    } else {
      AclManagerPermission that = (AclManagerPermission)p;

      // "*" implies every other permission of the same class; it is the only wildcard, and no
      // prefix matching is done.
      if (getName().equals("*")) {
        // all permissions
        return true;
      }

      // Otherwise names must match exactly, case included.
      return (getName().equals(that.getName()));
    }
  }
}
