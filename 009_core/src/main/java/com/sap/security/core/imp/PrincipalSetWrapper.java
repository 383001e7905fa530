/*
 * Provides a lightweight IPrincipalSet that keeps the unique ID and optional attribute list, and
 * forwards each principal operation to a read-only principal set held through a weak reference.
 * Before a call is forwarded, getCachedPrincipalSet resolves that reference. It reloads the set
 * through the principal factory when the reference was never set, was cleared by refresh, or its
 * target was garbage-collected. It then checks read or write permission for the named attribute.
 * Maintenance and membership calls cast the same resolved object to IPrincipalMaint or use it
 * directly, while equality and hashing depend on the unique ID alone.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSet;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;

import java.lang.ref.WeakReference;

/**
 * This class represents a {@link com.sap.security.api.IPrincipal} set.
 */
public class PrincipalSetWrapper extends AbstractWrapper implements IPrincipalSet
{
  static final long serialVersionUID = 2575927074106200120L;

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/PrincipalSetWrapper.java#3 $ from $DateTime: 2011/01/20 14:45:09 $ ($Change: 25777 $)"; //$NON-NLS-1$

  // Constructors
  public PrincipalSetWrapper(IPrincipalSet principal, AttributeList attrList)
  {
    // The set is cast to IPrincipal to read its unique ID. The weak reference is seeded with the
    // given set, so the first accessor call needs no factory lookup while that object is still
    // strongly reachable elsewhere.
    super(((IPrincipal)principal).getUniqueID(), attrList);
    super.mReadonlyPrincipal = new WeakReference<>(principal);
  }

  // Implementation of com.sap.security.api.IPrincipalSet
  public java.util.Iterator getParents( String[] principalTypeIdentifiers, boolean recursive)
  {
    // Parent lookup first passes the relation parent attribute to checkPermission as a read, and
    // only then fetches the parents.
    return ((IPrincipal)this.getCachedPrincipalSet("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", true)).getParents(principalTypeIdentifiers, recursive);
  }

  /**
   * Equality holds for any IPrincipalSet with the same unique ID, whether it is another wrapper or
   * the loaded object itself; hashCode uses the same ID so the two stay consistent.
   */
  public boolean equals(Object another)
  {
    if (!(another instanceof IPrincipalSet)){
      return false;
    }
    IPrincipalSet u = (IPrincipalSet) another;
    return super.mUniqueID.equals(((IPrincipal)u).getUniqueID());
  }

  public int hashCode()
  {
    return super.mUniqueID.hashCode();
  }

  public String toString()
  {
    StringBuffer res = new StringBuffer();
    res.append("Transient data:\n"); //$NON-NLS-1$
    if(super.mTransientPrincipalDatabag != null)
      res.append(super.mTransientPrincipalDatabag.toString());
    else
      res.append("No transient data set.\n"); //$NON-NLS-1$
    res.append("Persistent data:\n"); //$NON-NLS-1$
    IPrincipalSet localPrincipalSet = null;
    // The persistent part prefers the weakly held set; if that set has been collected, the factory
    // cache is asked by ID instead of going through getReadonlyPrincipal as the accessors do, and
    // the weak reference is left unchanged.
    if(super.mReadonlyPrincipal != null)
      localPrincipalSet = (IPrincipalSet) super.mReadonlyPrincipal.get();
    if (localPrincipalSet!=null)
      res.append(localPrincipalSet.toString());
    else {
      IPrincipalSet principalFromCache = (IPrincipalSet)((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipalFromCache(super.mUniqueID);
      if (principalFromCache !=null)
          res.append(principalFromCache.toString());
      else {
          // With neither source available, a banner is printed with the class name, the current
          // time and the unique ID, or a note that the ID is missing.
          res.append("***************************************************************************\n"); //$NON-NLS-1$
          res.append("* "); //$NON-NLS-1$
          res.append(this.getClass().getName());
          res.append(" "); //$NON-NLS-1$
          res.append(new java.util.Date().toString());
          res.append("\n"); //$NON-NLS-1$
          if (super.mUniqueID != null)
          {
            res.append("* UniqueID: "); //$NON-NLS-1$
            res.append(super.mUniqueID + "\n"); //$NON-NLS-1$
          }
          else {
            res.append("* No UniqueID available because the principal databag is not bound \n"); //$NON-NLS-1$
            res.append("* or not populated by the factory.\n"); //$NON-NLS-1$
          }
          res.append("***************************************************************************\n"); //$NON-NLS-1$
      }
    }
    return res.toString();
  }

  public String getUniqueID()
  {
    return super.mUniqueID;
  }

  /**
   * Creation and modification dates are guarded by fixed attribute names in the usermanagement
   * namespace, so permission is checked for those names rather than for a caller-given attribute.
   */
  public java.util.Date created( ) {
  return ((IPrincipal)this.getCachedPrincipalSet("com.sap.security.core.usermanagement", "PRINCIPAL_CREATION_DATE", true)).created();
  }

  public java.util.Date lastModified( ) {
    return ((IPrincipal)this.getCachedPrincipalSet("com.sap.security.core.usermanagement", "PRINCIPAL_MODIFY_DATE", true)).lastModified();
  }

  /**
   * Attribute reads pass read=true, so checkPermission tests read access for exactly the requested
   * namespace and name.
   */
  public String[] getAttribute( String namespace, String name ){
  return ((IPrincipal)this.getCachedPrincipalSet(namespace, name, true)).getAttribute(namespace, name);
  }

  public byte[] getBinaryAttribute( String namespace, String name ){
  return ((IPrincipal)this.getCachedPrincipalSet(namespace, name, true)).getBinaryAttribute(namespace, name);
  }

  /**
   * A null namespace and attribute skip the permission check, so listing namespaces and names is
   * not guarded per attribute.
   */
  public String[] getAttributeNamespaces( ) {
    return ((IPrincipal)this.getCachedPrincipalSet(null, null, true)).getAttributeNamespaces();
  }

  public String[] getAttributeNames( String namespace ){
  return ((IPrincipal)this.getCachedPrincipalSet(null, null, true)).getAttributeNames(namespace);
  }

  public String getDisplayName( ){
  return ((IPrincipal)this.getCachedPrincipalSet("com.sap.security.core.usermanagement", "displayname", true)).getDisplayName();
  }

  public boolean isExistenceChecked()
  {
    return ((IPrincipal)this.getCachedPrincipalSet(null, null, true)).isExistenceChecked();
  }

  /**
   * Invalidates this ID in the local caches of the principal, user, group, user account and role
   * factories, then drops the weak reference. For example, a later getDisplayName finds
   * mReadonlyPrincipal null and calls getReadonlyPrincipal(mUniqueID) again instead of reusing the
   * earlier object.
   */
  public void refresh() throws UMException{
    PrincipalFactory.invalidatePrincipalInCacheLocally(super.mUniqueID);
    UserFactory.invalidateUserInCacheLocally(super.mUniqueID);
    GroupFactory.invalidateGroupInCacheLocally(super.mUniqueID);
    UserAccountFactory.invalidateUserAccountInCacheLocally(super.mUniqueID);
    RoleFactory.invalidateRoleInCacheLocally(super.mUniqueID);
    super.mReadonlyPrincipal = null;
  }
  /**
   * Resolves the principal set for a forwarded call. Namespace and attribute name the attribute to
   * check, read selects a read or a write check, and a null in either one skips the check.
   */
  private IPrincipalSet getCachedPrincipalSet(String namespace, String attribute, boolean read) {
    try {
      IPrincipalSet ps = null;
      if(super.mReadonlyPrincipal != null)
        ps = (IPrincipalSet)super.mReadonlyPrincipal.get();
      // Reload happens when no reference is held or its target is gone; if an attribute list was
      // given at construction, it is passed so the factory loads with it.
      if(ps == null){
        if(super.mAttributeList == null)
          ps = (IPrincipalSet)((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipal(super.mUniqueID);
        else
          ps = (IPrincipalSet)((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipal(super.mUniqueID, super.mAttributeList);

        // Only a weak reference is stored, so the wrapper does not keep the loaded set alive, and
        // between calls the set may be collected and loaded again.
        super.mReadonlyPrincipal = new WeakReference<>(ps);
      }
      // The resolved object is cast to AbstractPrincipal for the check, so the factory must return
      // that type here.
      if((namespace != null)&&(attribute != null))
        ((AbstractPrincipal)ps).checkPermission(namespace, attribute, read);

      return ps;
    }
    catch (UMException umex){
      // A UMException from loading or checking is wrapped in PrincipalNotAccessibleException;
      // since most callers declare no UMException, that exception must be unchecked.
      throw new PrincipalNotAccessibleException(umex);
    }
  }

  public boolean isMutable(){
    return ((IPrincipal)this.getCachedPrincipalSet(null, null, true)).isMutable();
  }

  public String getAttributeType( final String namespace, final String attributeName ){
    return ((IPrincipal)this.getCachedPrincipalSet(namespace, attributeName, true)).getAttributeType(namespace, attributeName);
  }

  /**
   * Transaction calls cast the resolved set to IPrincipalMaint and pass null names, so no
   * attribute permission check runs before commit, isModified, rollback or save.
   */
  public void commit() throws UMException
  {
    ((IPrincipalMaint)this.getCachedPrincipalSet(null, null, true)).commit();
  }

  public boolean isModified(){
    return ((IPrincipalMaint)this.getCachedPrincipalSet(null, null, true)).isModified();
  }

  public void rollback(){
    ((IPrincipalMaint)this.getCachedPrincipalSet(null, null, true)).rollback();
  }

  public void save() throws UMException
  {
    ((IPrincipalMaint)this.getCachedPrincipalSet(null, null, true)).save();
  }

  /**
   * Modifying calls pass read=false, so checkPermission tests write access for the attribute being
   * changed before the value is forwarded.
   */
  public boolean addAttributeValue( String namespace, String name, String value ){
    return ((IPrincipalMaint)this.getCachedPrincipalSet(namespace, name, false)).addAttributeValue(namespace, name, value);
  }

  public boolean removeAttributeValue( String namespace, String name, String value ){
    return ((IPrincipalMaint)this.getCachedPrincipalSet(namespace, name, false)).removeAttributeValue(namespace, name, value);
  }

  public boolean setAttribute( String namespace, String name, String[] values ){
    return ((IPrincipalMaint)this.getCachedPrincipalSet(namespace, name, false)).setAttribute(namespace, name, values);
  }

  public boolean setBinaryAttribute( String namespace, String name, byte[] value ){
    return ((IPrincipalMaint)this.getCachedPrincipalSet(namespace, name, false)).setBinaryAttribute(namespace, name, value);
  }

  public boolean setDisplayName( String displayname )throws UMException{
   return ((IPrincipalMaint)this.getCachedPrincipalSet("com.sap.security.core.usermanagement", "displayname", false)).setDisplayName(displayname);
  }
  /**
   * Adding and removing members checks write access on the relation member attribute, while
   * getMembers and isMember check read access on the same attribute.
   */
  public boolean addMember(String newMember) throws UMException
  {
    return getCachedPrincipalSet("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", false).addMember(newMember);
  }

  public java.util.Iterator getMembers( boolean getChildMembers )
  {
    return getCachedPrincipalSet("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", true).getMembers(getChildMembers);
  }

  public boolean isMember( String member, boolean recursive )
  {
    return getCachedPrincipalSet("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", true).isMember(member, recursive);
  }

  public boolean removeMember( String oldMember ) throws UMException
  {
    return getCachedPrincipalSet("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", false).removeMember(oldMember);
  }

}
