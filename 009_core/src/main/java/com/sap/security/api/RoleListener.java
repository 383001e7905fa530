package com.sap.security.api;

/**
 * Informed when roles are added or removed and when members are assigned or unassigned.
 */
public interface RoleListener {

  public void roleAdded(String uniqueIDOfRole) throws UMException;

  public void roleRemoved(String uniqueIDOfRole) throws UMException;

  /**
   * Assignment callbacks take the role's unique ID first, then the unique ID of the user or group.
   */
  public void userAssigned(String uniqueIDOfRole, String uniqueIDOfUser) throws UMException;

  public void userUnAssigned(String uniqueIDOfRole, String uniqueIDOfUser) throws UMException;

  public void groupAssigned(String uniqueIDOfRole, String uniqueIDOfAssignedGroup) throws UMException;

  public void groupUnAssigned(String uniqueIDOfRole, String uniqueIDOfUnAssignedGroup) throws UMException;
}
