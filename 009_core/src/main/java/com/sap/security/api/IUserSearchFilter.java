/*
 * Adds user criteria to IPrincipalSearchFilter; each setter takes a value, an int search mode and
 * a case-sensitivity flag.
 */
package com.sap.security.api;

/**
 * Search filter for users.
 */
public interface IUserSearchFilter extends IPrincipalSearchFilter {

  public void setUniqueName(String uniqueName, int mode, boolean caseSensitive);

  public void setCompany(String company, int mode, boolean caseSensitive);

  public void setSearchAttribute(String namespace, String attributeName, String value, int mode, boolean caseSensitive);
}
