// Stand-in for the application server engine's security service: the users of a user store.
package com.sap.engine.interfaces.security.userstore.context;

public interface UserContext {

  /**
   * The user with that logon name; fails when there is none.
   */
  public UserInfo getUserInfo(String userName) throws Exception;

  public UserInfo createUser(String userName) throws Exception;

  public void deleteUser(String userName) throws Exception;
}
