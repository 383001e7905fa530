/*
 * Provides a lightweight IPrincipal that keeps the unique ID and optional attribute list, and
 * forwards each read to a read-only principal held through a weak reference. getCachedPrincipal
 * resolves that reference and reloads through the principal factory when the reference was cleared
 * by refresh or its target was garbage-collected. When an attribute is named, it then runs a read
 * permission check before forwarding. Equality and hashing rely only on the unique ID.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;

import java.lang.ref.WeakReference;

/**
 * This class represents a {@link com.sap.security.api.IPrincipal}.
 */
public class PrincipalWrapper extends AbstractWrapper implements IPrincipal
{
  static final long serialVersionUID = 2832708317709702387L;

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/PrincipalWrapper.java#3 $ from $DateTime: 2011/01/20 14:45:09 $ ($Change: 25777 $)"; //$NON-NLS-1$

  // Constructors
  public PrincipalWrapper(IPrincipal principal, AttributeList attrList)
  {
    // The weak reference is seeded with the given principal, so early calls need no factory lookup
    // while that principal stays strongly reachable elsewhere.
    super(principal.getUniqueID(), attrList);
    super.mReadonlyPrincipal = new WeakReference<>(principal);
  }

  // Implementation of com.sap.security.api.IPrincipal
  public java.util.Iterator getParents( String[] principalTypeIdentifiers, boolean recursive)
  {
    return this.getCachedPrincipal("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", true).getParents(principalTypeIdentifiers, recursive);
  }

  /**
   * Any IPrincipal with the same unique ID compares equal, wrapper or not; hashCode uses the same
   * ID to stay consistent with this.
   */
  public boolean equals(Object another)
  {
    if (!(another instanceof IPrincipal)){
      return false;
    }
    IPrincipal u = (IPrincipal) another;
    return super.mUniqueID.equals(u.getUniqueID());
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
    IPrincipal localPrincipal = null;
    if(super.mReadonlyPrincipal != null)
      localPrincipal = (IPrincipal) super.mReadonlyPrincipal.get();
    if (localPrincipal!=null)
      res.append(localPrincipal.toString());
    else {
      // When the weakly held principal has been collected, the factory cache is consulted by ID,
      // and the weak reference is not refilled; if the cache has nothing, a banner with class
      // name, current time and ID is printed.
      IPrincipal principalFromCache = ((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipalFromCache(super.mUniqueID);
      if (principalFromCache !=null)
          res.append(principalFromCache.toString());
      else {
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

  public java.util.Date created( ) {
    return this.getCachedPrincipal("com.sap.security.core.usermanagement", "PRINCIPAL_CREATION_DATE", true).created();
  }

  public java.util.Date lastModified( ) {
    return this.getCachedPrincipal("com.sap.security.core.usermanagement", "PRINCIPAL_MODIFY_DATE", true).lastModified();
  }

  public String[] getAttribute( String namespace, String name ){
    return this.getCachedPrincipal(namespace, name, true).getAttribute(namespace, name);
  }

  public byte[] getBinaryAttribute( String namespace, String name ){
    return this.getCachedPrincipal(namespace, name, true).getBinaryAttribute(namespace, name);
  }

  /**
   * Passing null names skips checkPermission, so listing namespaces and attribute names needs no
   * per-attribute permission.
   */
  public String[] getAttributeNamespaces( ) {
    return this.getCachedPrincipal(null, null, true).getAttributeNamespaces();
  }

  public String[] getAttributeNames( String namespace ){
    return this.getCachedPrincipal(null, null, true).getAttributeNames(namespace);
  }

  public String getDisplayName( ){
    return this.getCachedPrincipal("com.sap.security.core.usermanagement", "displayname", true).getDisplayName();
  }

  public boolean isExistenceChecked()
  {
    return this.getCachedPrincipal(null, null, true).isExistenceChecked();
  }

  /**
   * Clears this ID from the local caches of five factories and drops the weak reference, so the
   * next accessor reloads a fresh principal through getCachedPrincipal.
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
   * Every caller in this class passes read=true, so any check here is a read check; a null
   * namespace or attribute skips it.
   */
  private IPrincipal getCachedPrincipal(String namespace, String attribute, boolean read) {
    try {
      IPrincipal p = null;
      if(super.mReadonlyPrincipal != null)
        p = (IPrincipal)super.mReadonlyPrincipal.get();
      // A reload happens when no reference is held or the principal was collected, using the
      // construction-time attribute list when one exists.
      if(p == null){
        if(super.mAttributeList == null)
          p = ((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipal(super.mUniqueID);
        else
          p = ((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipal(super.mUniqueID, super.mAttributeList);

        // Storing only a weak reference lets the loaded principal be collected between calls; it
        // is simply loaded again on the next access.
        super.mReadonlyPrincipal = new WeakReference<>(p);
      }
      if((namespace != null)&&(attribute != null))
        ((AbstractPrincipal)p).checkPermission(namespace, attribute, read);

      return p;
    }
    catch (UMException umex){
      // Accessors here declare no checked exceptions, so a UMException is rethrown as
      // PrincipalNotAccessibleException, which must be unchecked.
      throw new PrincipalNotAccessibleException(umex);
    }
  }

  public boolean isMutable(){
    return this.getCachedPrincipal(null, null, true).isMutable();
  }

  public String getAttributeType( final String namespace, final String attributeName ){
    return this.getCachedPrincipal(namespace, attributeName, true).getAttributeType(namespace, attributeName);
  }
}
