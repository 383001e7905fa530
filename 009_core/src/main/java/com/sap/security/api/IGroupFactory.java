/*
 * Factory for groups. It creates, fetches, searches and deletes groups by unique ID or unique
 * name, places users and groups under parent groups, and drops cached entries.
 */
package com.sap.security.api;

public interface IGroupFactory extends IConfigurable {

  public IGroup getGroup(String uniqueID) throws UMException;
  /**
   * The AttributeList names which attributes to read for the fetched group.
   */
  public IGroup getGroup(String uniqueID, AttributeList attributeList) throws UMException;
  public IGroup getGroupByUniqueName(String uniqueName) throws UMException;
  /**
   * Only this method declares GroupAlreadyExistsException rather than the general UMException.
   */
  public IGroup newGroup(String uniqueName) throws GroupAlreadyExistsException;
  public void deleteGroup(String uniqueID) throws UMException;
  public void addGroupToParent(String groupId, String parentGroupId) throws UMException;
  public void addUserToGroup(String userId, String groupId) throws UMException;
  /**
   * Searching means getting a filter here, filling it through the IGroupSearchFilter setters, then
   * passing it to searchGroups.
   */
  public IGroupSearchFilter getGroupSearchFilter() throws UMException;
  public IGroup[] getGroups(String[] uniqueIDs) throws UMException;
  public IGroup getMutableGroup(String groupId) throws UMException;
  public void invalidateCacheEntry(String uniqueid) throws UMException;
  public void removeGroupFromParent(String groupId, String parentGroupId) throws UMException;
  /**
   * Every link method takes the child ID first and the parent group ID second.
   */
  public void removeUserFromGroup(String uniqueIdOfUser, String uniqueIdOfGroup) throws UMException;
  public ISearchResult searchGroups(IGroupSearchFilter filter) throws UMException;
}
