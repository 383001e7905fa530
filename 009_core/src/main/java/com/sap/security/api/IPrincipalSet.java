/*
 * Principal that holds members by string ID; adding and removing may throw UMException, and the
 * queries take a boolean flag.
 */
package com.sap.security.api;

import java.util.Iterator;

public interface IPrincipalSet extends IPrincipalMaint {

  public boolean addMember(String newMember) throws UMException;
  public Iterator getMembers(boolean getChildMembers);
  public boolean isMember(String member, boolean recursive);
  public boolean removeMember(String oldMember) throws UMException;
}
