package com.sap.security.core.acl.imp.wcm;

import com.sap.security.api.IPrincipal;

import java.util.List;

/**
 * Interface IAclManager
 *
 * 
 */
public interface IAclManager {

  /**
   * Creates a new ACL entry.
   *
   * @param principal the principal for which a new acl entry has to be created
   * @param allow flag to distinguish if the permission will be allowed or denied for the new created acl entry
   * @param aclPermission the permission which is used for the new created acl entry
   * @param propagation type of propagation
   * @param authorization flag to create special authorization entries
   * @return the newly created ACL entry
   */
  IAclEntry createAclEntry(IPrincipal principal, boolean allow, IAclPermission aclPermission, int propagation, boolean authorization) throws AclPersistenceException, InvalidClassException;

  /**
   * Creates a new IAcl.
   *
   * @param principal the principal for which the new ACL is created
   * @param aclEntryId the Id of the ACL which is created
   * @param objectType the object type for which the ACL is valid
   * @return the newly created ACL
   */
  IAcl createAcl(IPrincipal principal, String aclEntryId, IObjectType objectType) throws AclPersistenceException, AclExistsException;

  /**
   * Reads an acl specified by its id.
   *
   * @param aclId the id of the acl in the repository.
   * @return the acl instance.
   */
  IAcl getAcl(String aclId) throws AclPersistenceException;

  /**
   * Reads several ACLs by id in a single call.
   */
  IAcl[] getAcls(String[] ids) throws AclPersistenceException;

  /**
   * Checks several ACLs and permissions for one principal in a single call; the result holds one
   * flag for each check.
   */
  boolean[] checkPermissions(IAcl[] acls, IPrincipal dm, IAclPermission[] aclPermissions) throws AclPersistenceException;
  /**
   * Deletes the acl specified by the acl id if the executing <code>IPrincipal</code> has the required permission
   * to do that.
   *
   * @param aclDm the principal responsible for deleting the acl.
   * @param aclId the id of the acl in the repository.
   * @return true, false
   */
  boolean removeAcl(IPrincipal aclDm, String aclId) throws AclPersistenceException, NotAuthorizedException;

  /**
   * Deletes the given acl if the principal has the required permission to do that.
   *
   * @param dm the principal responsible for deleting the acl.
   * @param acl the acl to delete
   */
  boolean removeAcl(IPrincipal dm, IAcl acl) throws AclPersistenceException, InvalidClassException, NotAuthorizedException;

  /**
   * Indicates to the <code>AclManager</code> that a principal, who is assigned to certain ACLs, has been deleted. The
   * <code>AclManager</code> has to take the necessary steps to do any necessary clean-up work.
   *
   * @param delPrincipal the <code>IPrincipal</code> which has been deleted
   */
  void deletePrincipal(String delPrincipal) throws AclPersistenceException;

  /**
   * Indicates to the <code>AclManager</code> that a principal, who is assigned to certain ACLs, has been updated. The
   * <code>AclManager</code> has to take the necessary steps to do any necessary clean-up work.
   *
   * @param updatePrincipal the <code>IPrincipal</code> which has been updated
   */
  void updatePrincipal(String updatePrincipal, int accessType) throws AclPersistenceException;

  /**
   * Gets all supported object types.
   *
   * @return list of ObjectTypes
   */
  IObjectTypeList getSupportedObjectTypes() throws AclPersistenceException;

  /**
   * Gets all permissions supported by the specified object type.
   *
   * @param objectType the object type for the supported permissions
   * @return AclPermissionList object
   */
  IAclPermissionList getSupportedPermissions(IObjectType objectType) throws AclPersistenceException;

  /**
   * Gets the permission specified by the name.
   *
   * @param name - name of the permission
   * @return the permission object
   */
  IAclPermission getPermission(String name) throws AclPersistenceException;

  /**
   * Adds a new supported permission for an object type.
   *
   * @param objectType the object type for which the permission will be added
   * @param aclPermission the permission to be added
   * @return true, false
   */
  boolean addSupportedPermission(IObjectType objectType, IAclPermission aclPermission) throws AclPersistenceException, PredefinedPermissionException;

  /**
   * Removes the permission from the supported permissions of an object type.
   *
   * @param objectType the object type for which the permission will be removed
   * @param aclPermission the permission to remove
   * @return true, false
   */
  boolean removeSupportedPermission(IObjectType objectType, IAclPermission aclPermission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException;

  /**
   * Creates a new permission in the AclManager.
   *
   * @param name name of the new permission
   * @return the new permission object
   */
  IAclPermission createPermission(String name) throws AclPersistenceException, PermissionExistsException;

  /**
   * Creates a new permission in the AclManager and adds it as a supported permission.
   *
   * @param name name of the new permission
   * @return the new permission object
   */
  IAclPermission createPermissionAndAddSupportedPermission(String name) throws AclPersistenceException, PermissionExistsException;

  /**
   * Deletes a permission.
   *
   * @param permission the permission to delete
   * @return true, false
   */
  boolean removePermission(IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException;

  /**
   * Checks if the permission is used at least in one Acl Entry
   *
   * @param permission - the permission to check
   * @return true (if in an Acl Entry), otherwise false;
   **/
  boolean isPermissionUsedInAcl(IAclPermission permission) throws AclPersistenceException;

  /**
   * Returns the list of Acls containing a certain permission.
   *
   * @param permission - the permission to check
   * @return a list of Acl Id's
   **/
  List getAffectedAclIDs(IAclPermission permission) throws AclPersistenceException;

  /**
   * Changes the AclID
   *
   * @param principal principal
   * @param acl - the acl to change
   * @param newID - new Acl Id
   * @return true, false
   **/
  boolean changeAclID(IPrincipal principal, IAcl acl, String newID) throws AclPersistenceException, NotAuthorizedException, AclExistsException;

  /**
   * Changes Acl ids for all acls matching an old id prefix.
   *
   * @param m_AclPrefix the aclid part which should be changed
   * @param m_NewAclIdPrefix the aclid part with which it should be changed.
   */
  void changeMultipleAclIDs(String m_AclPrefix, String m_NewAclIdPrefix) throws AclPersistenceException, AclExistsException;

  /**
   * Removes all Acls where the aclID starts with the given prefix.
   *
   * @param aclPrefix the aclid prefix of the acls which should be removed
   */
  void removeMultipleAcls(String aclPrefix) throws AclPersistenceException;

  /**
   * Returns whether the current ACL manager implementation is read-only or not.
   */
  boolean isReadOnly() throws AclPersistenceException;
  
  /**
   * For a given set of existing acl objects, checks whether they are up to date, ie, whether
   * there has been any modification on persistance level, that has not yet been propagated to
   * the acl object itself.
   *
   * 
   * @param acls
   *          the acls to be tested on whether they are up to date
   * @return a boolean array of the same length as the acls array, whose elements indicate,
   *         whether the acl at the corresponding index is up to date (true) or not (false)
   */
  boolean[] areAclsUpToDate(IAcl[] acls) throws AclPersistenceException;

  /**
   * Method cacheRemoveAcl removes the acl from the cache
   * @param aclID aclID
   */
  void cacheRemoveAcl(String aclID);

  /**
   * gets all acls
   * 
   * @return list of aclIDs
   * @throws AclPersistenceException
   */
  List getAllAcls() throws AclPersistenceException;

  /**
   * search acls by prefix.
   * 
   * @return list of aclIDs
   * @throws AclPersistenceException
   */
  List searchAcls(String prefix) throws AclPersistenceException;

}
