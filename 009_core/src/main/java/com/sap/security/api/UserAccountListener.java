package com.sap.security.api;

/**
 * Informed when user accounts are added, removed or logged out.
 */
public interface UserAccountListener {

  public void userAccountAdded(String uniqueIDOfUserAccount) throws UMException;

  public void userAccountRemoved(String uniqueIDOfUserAccount) throws UMException;

  /**
   * Logging out is reported per user account, by its unique ID.
   */
  public void userAccountLogOut(String uniqueIDOfUserAccount) throws UMException;
}
