/*
 * Stand-in for the user of the cloud platform's user management API: the members called.
 */
package com.sap.security.um.user;

public interface User {

  /**
   * @return the logon name of the user.
   */
  String getName();

  /**
   * @return the value of the user attribute, or null if the user has none.
   * @throws UnsupportedUserAttributeException
   *           if the user store does not support the attribute.
   */
  String getAttribute(String attributeName) throws UnsupportedUserAttributeException;
}
