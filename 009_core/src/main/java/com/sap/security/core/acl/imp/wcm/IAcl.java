/*
 * Declares read and write operations on one list. Entries can be read in full or for one
 * principal, along with the owners, ownership, authorization and permission checks. Each change
 * method takes the calling principal first and may throw NotAuthorizedException. Every method
 * except getID may throw AclPersistenceException.
 */
package com.sap.security.core.acl.imp.wcm;

import com.sap.security.api.IPrincipal;

/**
 * An access control list: its owners and entries for one object.
 */
public interface IAcl {

  public String getID();

  public IAclEntryList getEntries() throws AclPersistenceException;

  public IAclEntryList getEntries(IPrincipal principal) throws AclPersistenceException;

  public IPrincipalList getOwners() throws AclPersistenceException;

  public boolean isOwner(IPrincipal principal) throws AclPersistenceException;

  public boolean isAuthorized(IPrincipal principal) throws AclPersistenceException;

  public boolean addEntry(IPrincipal caller, IAclEntry aclEntry)
      throws AclPersistenceException, InvalidClassException, NotAuthorizedException,
      AlreadyAssignedToAclException, PermissionNotSupportedException;

  public boolean removeEntry(IPrincipal caller, IAclEntry aclEntry)
      throws AclPersistenceException, InvalidClassException, NotAuthorizedException;

  public boolean addOwner(IPrincipal caller, IPrincipal principal)
      throws AclPersistenceException, NotAuthorizedException;

  /**
   * This is the only method that declares LastOwnerException.
   */
  public boolean removeOwner(IPrincipal caller, IPrincipal owner)
      throws AclPersistenceException, NotAuthorizedException, LastOwnerException;

  public boolean checkPermission(IPrincipal principal, IAclPermission permission) throws AclPersistenceException;
}
