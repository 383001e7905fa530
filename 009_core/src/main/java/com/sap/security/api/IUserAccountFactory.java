/*
 * Declares what a user account factory offers: creating accounts, reading them by account ID,
 * unique ID or logon ID, listing a user's accounts, searching with the IUserAccountSearchFilter it
 * hands out, and dropping cached entries by unique ID or logon ID. Each method declares
 * UMException.
 */
package com.sap.security.api;

public interface IUserAccountFactory extends IConfigurable {

  public IUserAccount newUserAccount(String userAccountId, String userUniqueID) throws UMException;
  public IUserAccount newUserAccount(String userAccountId) throws UMException;
  public IUserAccount getMutableUserAccount(String uniqueID) throws UMException;
  public IUserAccount getUserAccount(String userAccountId) throws UMException;
  public IUserAccount getUserAccount(String userAccountId, AttributeList userAccountAttributeList) throws UMException;
  public IUserAccount getUserAccountByLogonId(String logonId) throws UMException;
  public IUserAccountSearchFilter getUserAccountSearchFilter() throws UMException;
  public IUserAccount[] getUserAccounts(String uniqueIDOfUser) throws UMException;
  public void invalidateCacheEntry(String uniqueID) throws UMException;
  public void invalidateCacheEntryByLogonId(String logonid) throws UMException;
  public ISearchResult search(IUserAccountSearchFilter searchFilter) throws UMException;
}
