package com.sap.security.saml2.idp.core.security;

import com.sap.tc.logging.Location;

import java.security.Permission;

/**
 * Permission class for IdP administration UI
 */
public class SAML2IdPAdministrationPermission extends Permission {

  private static final long serialVersionUID = 1L;

  static final Location LOC = Location
      .getLocation(SAML2IdPAdministrationPermission.class);

  /**
   * These shared instances are what SAML2IdPSecurityManager checks. Their names "write" and "read"
   * are matched ignoring case.
   */
  public static final SAML2IdPAdministrationPermission SAML2_IDP_ADMINISTRATION_PERMISSION_WRITE =
      new SAML2IdPAdministrationPermission("write");

  public static final SAML2IdPAdministrationPermission SAML2_IDP_ADMINISTRATION_PERMISSION_READ =
      new SAML2IdPAdministrationPermission("read");

  /**
   * Creates the permission for the given action.
   * 
   * @param permissionAction
   *          <br>
   * <li>permissionAction == read --> allow readaccess to the IdP service and related components <li>permssionAction
   *          == write --> allow write access (create, modify, delete)
   */
  public SAML2IdPAdministrationPermission(String permissionAction) {
    // The action string becomes the permission name. "read" and "write" are the values used here.
    super(permissionAction);
  }

  /**
   * Constructor taking a name and actions; the actions are ignored.
   */
  public SAML2IdPAdministrationPermission(String name, String actions) {
    // The actions are dropped, and getActions always returns null, so only the name matters.
    super(name);
  }

  /**
   * Method: this permission is equal to another if the other is a SAML2IdPAdministrationPermission and the names are
   * equal, ignoring case.
   * 
   * @param permission
   * @return boolean
   */
  public boolean equals(Object permission) {
    boolean result = false;

    if (this == permission) {
      result = true;
    }
    else if (permission instanceof SAML2IdPAdministrationPermission) {
      // Names are compared ignoring case, so a grant named "READ" equals the read permission.
      result = getName().equalsIgnoreCase(
          ((SAML2IdPAdministrationPermission) permission).getName());
    }
    else {
      result = false;
    }

    if (LOC.beDebug())
      LOC.debugT("equals: " + result);

    return result;
  }

  /**
   * Method: get action attributes in String representation.
   * 
   * @return String null - the action type is not used
   */
  public String getActions() {
    return null;
  }

  /**
   * returns the hashcode, here simply of the name...
   */
  public int hashCode() {
    return getName().hashCode();
  }

  /**
   * This permission implies another only if both are equal.
   * 
   * @return boolean
   */
  public boolean implies(Permission permission) {
    if (LOC.beDebug()) {
      LOC.debugT("implies...");
      LOC.debugT("  this: " + this);
      LOC.debugT("  to  : " + permission);
    }
    // Implication is plain equality, so write does not imply read. Each permission must be granted
    // on its own.
    return equals(permission);
  }
}
