package com.sap.security.core.util;

import java.security.Permission;

/**
 * Permission on user management objects.
 * <p>
 * A checked permission names the principal type (e.g. "USER", "GRUP"), the action ("EDIT",
 * "DELETE", ...), the attribute ("namespace.name"), the unique ID of the object and the owner
 * (the user the object belongs to, may be null). A granted permission, as roles carry it, is
 * built from a name and a value: the name is the principal type, the value a comma separated
 * list of actions; "*" stands for every type or action.
 */
public class UMEPermission extends Permission {

  static final long serialVersionUID = 1L;

  private final String mPrincipalType;
  private final String mAction;
  private final String mAttribute;
  private final String mUniqueID;
  private final Object mOwner;
  private String mLoggedInUser;

  /** A granted permission: principal type and comma separated actions. */
  public UMEPermission(String name, String value) {
    this(name, value, null, null, null);
  }

  public UMEPermission(String principalType, String action, String attribute, String uniqueID, Object owner) {
    // A null principal type becomes "*". As a granted permission, "*" matches every type.
    super(principalType == null ? "*" : principalType);
    mPrincipalType = principalType == null ? "*" : principalType;
    // A null action becomes "*". As a granted permission, "*" covers every action.
    mAction = action == null ? "*" : action;
    mAttribute = attribute;
    mUniqueID = uniqueID;
    mOwner = owner;
  }

  /** @param loggedInUser unique ID of the user that asks for the permission */
  public UMEPermission(String principalType, String action, String attribute, String uniqueID, Object owner, String loggedInUser) {
    this(principalType, action, attribute, uniqueID, owner);
    mLoggedInUser = loggedInUser;
  }

  public String getPrincipalType() {
    return mPrincipalType;
  }

  public String getAction() {
    return mAction;
  }

  public void setLoggedInUser(String uniqueID) {
    mLoggedInUser = uniqueID;
  }

  /**
   * A granted permission implies a checked one when the principal types match and the checked
   * action is among the granted ones ("*" matches all). A granted action "OWN_..." only covers
   * objects owned by the user who asks.
   */
  public boolean implies(Permission permission) {
    if (!(permission instanceof UMEPermission)) {
      return false;
    }
    UMEPermission p = (UMEPermission) permission;
    // A granted "*" covers every checked type. Otherwise the types must be equal, and case
    // matters.
    if (!"*".equals(mPrincipalType) && !mPrincipalType.equals(p.mPrincipalType)) {
      return false;
    }
    // Granted actions are split on commas and trimmed, so "EDIT, DELETE" grants both EDIT and
    // DELETE.
    String[] actions = mAction.split(",");
    for (int i = 0; i < actions.length; i++) {
      String a = actions[i].trim();
      if ("*".equals(a) || a.equals(p.mAction)) {
        return true;
      }
      // A granted "OWN_EDIT" implies a checked "EDIT" only when the asker is known and is either
      // the object itself or its owner. An owner matches only when it is a String equal to the
      // asker's ID.
      if (a.equals("OWN_" + p.mAction) && p.mLoggedInUser != null
          && (p.mLoggedInUser.equals(p.mUniqueID) || p.mLoggedInUser.equals(p.mOwner))) {
        return true;
      }
    }
    return false;
  }

  public String getActions() {
    return mAction;
  }

  public boolean equals(Object o) {
    if (!(o instanceof UMEPermission)) {
      return false;
    }
    UMEPermission p = (UMEPermission) o;
    // Owner and logged-in user take no part in equality.
    return mPrincipalType.equals(p.mPrincipalType) && mAction.equals(p.mAction)
        && eq(mAttribute, p.mAttribute) && eq(mUniqueID, p.mUniqueID);
  }

  private static boolean eq(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public int hashCode() {
    // Hashes only the type and the action, which equals also compares, so equal permissions hash
    // alike.
    return mPrincipalType.hashCode() * 31 + mAction.hashCode();
  }

  public String toString() {
    return "UMEPermission[" + mPrincipalType + "," + mAction + "," + mAttribute + "," + mUniqueID + "]";
  }
}
