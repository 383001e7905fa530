/*
 * Declares ACL operations keyed by string object IDs: fetching an object's ACL, checking a
 * principal's permission status, and deleting by principal ID.
 */
package com.sap.security.api.acl;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;

public interface IAclManager {

  public void deletePrincipal(String principalID) throws UMException;
  public IAcl getAcl(String objectId) throws UMException;
  public PermissionStatus getPermissionStatus(String objectId, IPrincipal principal, String permission) throws UMException;
}
