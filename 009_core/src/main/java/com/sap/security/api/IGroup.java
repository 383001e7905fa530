/*
 * Group principal with separate user and group member lists, a description and a unique name. It
 * also navigates upward to parent groups and roles and joins or leaves them.
 */
package com.sap.security.api;

import java.util.Iterator;

public interface IGroup extends IPrincipalSet {

  /**
   * The add and remove member methods return a boolean and may throw UMException; IRole declares
   * this same set of member signatures.
   */
  public boolean addGroupMember(String pNewMember) throws UMException;
  public boolean addUserMember(String pNewMember) throws UMException;
  public String getDescription();
  public Iterator getGroupMembers(boolean pWithSubdirectGroups);
  public String getUniqueName();
  public Iterator getUserMembers(boolean pWithSubdirectUsers);
  public boolean isGroupMember(String pMember, boolean pIsSubMember);
  public boolean isUserMember(String pMember, boolean pIsSubMember);
  public boolean removeGroupMember(String pOldMember) throws UMException;
  public boolean removeUserMember(String pOldMember) throws UMException;
  public boolean setDescription(String description) throws UMException;
  /**
   * These look at the groups and roles that contain this group, rather than its members, and each
   * takes a recursive flag.
   */
  public Iterator getParentGroups(boolean recursive);
  public Iterator getRoles(boolean recursive);
  public boolean isMemberOfGroup(String parentId, boolean recursive);
  public boolean isMemberOfRole(String parentId, boolean recursive);
  /**
   * These four return nothing, so failure shows only as UMException, unlike the boolean member
   * methods above.
   */
  public void addToGroup(String id) throws UMException;
  public void addToRole(String id) throws UMException;
  public void removeFromGroup(String id) throws UMException;
  public void removeFromRole(String id) throws UMException;
}
