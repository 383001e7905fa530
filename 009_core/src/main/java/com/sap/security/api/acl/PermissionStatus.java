/*
 * Typesafe enumeration with exactly three instances; the private constructor in a final class
 * allows no others, so statuses can be compared with ==, and toString returns the constant's name.
 */
package com.sap.security.api.acl;

/**
 * Outcome of a permission check on an ACL.
 */
public final class PermissionStatus {

  public static final PermissionStatus IS_ALLOWED = new PermissionStatus("IS_ALLOWED");
  public static final PermissionStatus IS_DENIED = new PermissionStatus("IS_DENIED");
  public static final PermissionStatus IS_UNDEFINED = new PermissionStatus("IS_UNDEFINED");

  private final String mName;

  private PermissionStatus(String name) {
    mName = name;
  }

  public String toString() {
    return mName;
  }
}
