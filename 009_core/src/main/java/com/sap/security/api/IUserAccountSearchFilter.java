package com.sap.security.api;

/**
 * Search filter for user accounts.
 */
public interface IUserAccountSearchFilter extends IPrincipalSearchFilter {

  /**
   * Adds a criterion on the logon ID; mode is the search mode used for matching.
   */
  public void setLogonUid(String logonUid, int mode, boolean caseSensitive);
}
