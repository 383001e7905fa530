/*
 * Factory for roles. It creates, fetches, searches and deletes them, assigns users and groups to
 * them, and registers listeners.
 */
package com.sap.security.api;

public interface IRoleFactory extends IConfigurable {

  public void deleteRole(String uniqueID) throws UMException;
  public IRole getMutableRole(String uniqueID) throws UMException;
  public IRole getRole(String uniqueID) throws UMException;
  public IRole getRole(String uniqueID, AttributeList attributeList) throws UMException;
  public IRole getRoleByUniqueName(String uniqueName) throws UMException;
  public IRoleSearchFilter getRoleSearchFilter() throws UMException;
  /**
   * Only newRole declares RoleAlreadyExistsException instead of UMException.
   */
  public IRole newRole(String uniqueName) throws RoleAlreadyExistsException;
  public ISearchResult searchRoles(IRoleSearchFilter filter) throws UMException;
  public void addGroupToRole(String groupId, String roleId) throws UMException;
  public void addUserToRole(String userId, String roleId) throws UMException;
  public IRole[] getRoles(String[] uniqueIDs) throws UMException;
  /**
   * Returns role IDs as strings rather than IRole objects, and unlike getRoles it declares no
   * exception.
   */
  public String[] getRolesOfUser(String userId, boolean recursive);
  /**
   * An int modifier comes with each listener, and the signature gives no values for it.
   */
  public void registerListener(RoleListener roleListener, int modifier);
  /**
   * The member ID comes before the role ID, as in the add methods.
   */
  public void removeGroupFromRole(String groupId, String roleId) throws UMException;
  public void removeUserFromRole(String userId, String roleId) throws UMException;
}
