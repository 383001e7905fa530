/*
 * Declares an access control list for one object ID: reading its entries, checking a principal's
 * permission or ownership, and creating or removing entries on behalf of a calling principal.
 */
package com.sap.security.api.acl;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import java.util.List;

public interface IAcl {

  public List getAclEntries() throws UMException;
  public String getObjectId();
  public boolean isAllowed(IPrincipal principal, String permission) throws UMException;
  public boolean isOwner(IPrincipal principal) throws UMException;
  public boolean removeAclEntry(IPrincipal caller, IAclEntry aclEntry) throws UMException;
  public IAclEntry createAclEntry(IPrincipal caller, IPrincipal principal, String permission, boolean isInherited) throws UMException;
}
