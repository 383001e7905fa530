// Stand-in for the application server engine's security service: a user of a user store; changes
// are kept at once.
package com.sap.engine.interfaces.security.userstore.context;

public interface UserInfo {

  public void setPassword(char[] password) throws Exception;

  /**
   * Writes a user property by id (11: the date, a Long in ms, until which the password is valid).
   */
  public void writeUserProperty(int property, Object value) throws Exception;
}
