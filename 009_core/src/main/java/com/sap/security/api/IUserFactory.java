/*
 * Declares the user factory: reading users as IUser by unique ID, logon ID or unique name,
 * optionally with an AttributeList, creating or opening them as IUserMaint, committing a
 * maintained user together with an IUserAccount, deleting, searching with an IUserSearchFilter and
 * dropping a cached entry. Each method declares UMException.
 */
package com.sap.security.api;

public interface IUserFactory extends IConfigurable {

  public void commitUser(IUserMaint user, IUserAccount account) throws UMException;
  public void deleteUser(String uniqueID) throws UMException;
  public IUserMaint getMutableUser(String uniqueID) throws UMException;
  public ISearchResult getUniqueIDs() throws UMException;
  public IUser getUser(String uniqueID) throws UMException;
  public IUser getUser(String uniqueID, AttributeList attributeList) throws UMException;
  public IUser getUserByLogonID(String logonid) throws UMException;
  public IUser getUserByUniqueName(String uniqueName) throws UMException;
  public IUserSearchFilter getUserSearchFilter() throws UMException;
  public IUserMaint newUser(String uniqueID) throws UMException;
  public ISearchResult searchUsers(IUserSearchFilter filter) throws UMException;
  public void invalidateCacheEntry(String uniqueid) throws UMException;
  public IUser getUserByUniqueName(String uniqueName, AttributeList attrList) throws UMException;
}
