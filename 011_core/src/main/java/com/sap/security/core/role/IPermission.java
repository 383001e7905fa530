package com.sap.security.core.role;

import java.security.Permission;

/**
 * An IPermission encapsulates a permission in the ACL model. A permission is defined by the class name of the
 * permission and the parameters for constructing the permission instance.
 */
public interface IPermission {

/**
 * Returns the class name of the permission
 * @return The class name of the permission
 */
public String getClassName();


/**
 * Returns the name of the permission
 * @return The name of the permission
 */
public String getName();

/**
 * Returns the value of the permission
 * @return The value of the permission
 */
public String getValue();

/**
 * Returns the permssion values
 * @return The permission values
 */
public String[] getValues();

/**
 * Returns the corresponding java.security.Permission
 * @return The corresponding java.security.Permission
 * @param classLoader The class loader to use to find the permission instance
 * @throws PermissionException -  if permission class or constructor is not accessible
 */
public Permission getJavaPermission(java.lang.ClassLoader classLoader) throws PermissionException;

/**
 * Returns the unique key for this permission.
 * @return The unique key for this permission.
 */
public String getUniqueID();


}
