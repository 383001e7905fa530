/*
 * Principal search filter that adds one criterion on a group's unique name.
 */
package com.sap.security.api;

public interface IGroupSearchFilter extends IPrincipalSearchFilter {

  public void setUniqueName(String uniqueName, int mode, boolean caseSensitive);
}
