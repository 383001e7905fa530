package com.sap.security.api;

/**
 * Informed when principals are added, edited or removed and when they are assigned to or
 * unassigned from a parent.
 */
public interface PrincipalListener {

  public void objectAdded(String uniqueID) throws UMException;

  public void objectEdited(String uniqueID) throws UMException;

  public void objectRemoved(String uniqueID) throws UMException;

  /**
   * Assignment callbacks take the parent's unique ID first and the child's second; swapping them
   * reverses the relation.
   */
  public void objectAssigned(String uniqueIDOfParent, String uniqueIDOfChild) throws UMException;

  public void objectUnAssigned(String uniqueIDOfParent, String uniqueIDOfChild) throws UMException;
}
