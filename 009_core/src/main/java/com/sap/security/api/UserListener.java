package com.sap.security.api;

/**
 * Informed when users are added or removed.
 */
public interface UserListener {

  /**
   * Callbacks get the user's unique ID and may throw UMException.
   */
  public void userAdded(String uniqueIDOfUser) throws UMException;

  public void userRemoved(String uniqueIDOfUser) throws UMException;
}
