package com.sap.security.core.role;

import java.util.Iterator;

/**
 * This factory is responsible for generating and retrieving IPermission objects.
 */
public interface IPermissionFactory {

 /** Denotes the permission name space in the persitence */
 static final String IPERMISSION = "IPermission";
 
 /** Denotes the permission type in the persitence */
 static final String PERMISSION_TYPE = "PERM";

 /**
  *  Create a new permission.
  * @param className class name of permission class
  * @param name the name for this permission
  * @param value the value for this permission
  * @return the new permission
  * @throws PermissionException if a permission could not be created.
  */
  public IPermission newPermission(String className, String name, String value) throws PermissionException;
  
  /**
   *  Create a new permission.
   * @param className class name of permission class
   * @param name the name for this permission
   * @param values  the values for this permission
   * @return the new permission
   * @throws PermissionException if a permission could not be created.
   */
 public IPermission newPermission( String className, String name, String[] values) throws PermissionException;

 /**
  * Returns the permission for the requested class (equal permissions will result in the same permission).
  * This is an optional method.
  * @param uniqueID permissions ID
  * @return permission the permission corresponding to the requested ID
  * @throws NoSuchPermissionException - if no such permission is contained in the factory
  * @throws PermissionException - if the retrieval of a permission failed.
  */
  public IPermission getPermission( String uniqueID) throws NoSuchPermissionException, PermissionException;

  /**
   * Return the permissions corresponding to the requested IDs.
   * This is an optional method.
   * Result shall have all the permissions requested. Otherwise exceptions shall be thrown (Transactions like approach)
   * @param uniqueIDs permission IDs
   * @return The iterater of permission insances correponding to the requeste IDs
   * @throws NoSuchPermissionException - if any of the requested permissions didn't exist
   * @throws PermissionException - if a problem occurs during retrieval of permissions.
   */
   public Iterator getPermissions( String[] uniqueIDs ) throws NoSuchPermissionException, PermissionException;

 /**
  * Remove a permission from the data repository. This is an optional method.
  * @param uniqueID the permission ID to be deleted
  * @throws PermissionException - if the deletion of a permission failed.
  */
  public void deletePermission( String uniqueID ) throws PermissionException;
  

  /**
   * Remove permissions with the given uniqueIDs. This is an optional method.
   * @param uniqueIDs the IDs of the permission to be deleted.
   * @throws PermissionException - if the deletion of a permission failed.
   */
   public void deletePermissions(String[] uniqueIDs) throws PermissionException;
}
