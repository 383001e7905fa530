package com.sap.security.api;

/**
 * Informed when groups are added or removed and when members are assigned or unassigned.
 */
public interface GroupListener {

  /**
   * Every callback may throw UMException. The arguments are unique IDs.
   */
  public void groupAdded(String uniqueIDOfGroup) throws UMException;

  public void groupRemoved(String uniqueIDOfGroup) throws UMException;

  public void userAssigned(String uniqueIDOfGroup, String uniqueIDOfUser) throws UMException;

  public void userUnAssigned(String uniqueIDOfGroup, String uniqueIDOfUser) throws UMException;

  /**
   * Both arguments are groups: first the group, then the one assigned.
   */
  public void groupAssigned(String uniqueIDOfGroup, String uniqueIDOfAssignedGroup) throws UMException;

  public void groupUnAssigned(String uniqueIDOfGroup, String uniqueIDOfUnAssignedGroup) throws UMException;
}
