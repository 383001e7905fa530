/*
 * Role principal that declares the same member, description and unique-name methods as IGroup,
 * with separate user and group member lists.
 */
package com.sap.security.api;

import java.util.Iterator;

public interface IRole extends IPrincipalSet {

  /**
   * Unlike IGroup, IRole declares no methods that place a role inside parent groups or roles.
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
}
