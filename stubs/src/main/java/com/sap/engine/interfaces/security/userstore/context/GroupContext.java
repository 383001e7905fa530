// Stand-in for the application server engine's security service: the groups of a user store.
package com.sap.engine.interfaces.security.userstore.context;

public interface GroupContext {

  /**
   * The group, or null if the user store has none of that name.
   */
  public GroupInfo getGroupInfo(String name);
}
