/*
 * Principal search filter that adds one criterion on a role's unique name.
 */
package com.sap.security.api;

public interface IRoleSearchFilter extends IPrincipalSearchFilter {

  public void setUniqueName(String uniqueName, int mode, boolean caseSensitive);
}
