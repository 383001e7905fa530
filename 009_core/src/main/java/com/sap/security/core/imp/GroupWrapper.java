/*
 * Presents a group through IGroup while holding the real read-only group only through a weak
 * reference, so it can be garbage collected between calls. Delegating methods fetch it through
 * getCachedGroup. That method reloads the group from the GroupFactory by unique ID whenever the
 * reference is empty or cleared, using the stored attribute list if one is set. It then checks
 * read or write permission on the named attribute. Queries pass read as true and modifications
 * pass false, and calls that name no attribute skip the check. refresh clears the factory cache
 * entry and the reference, which forces a reload. Equality and hashing use only the unique ID.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;

/**
 * Wraps a readonly group, reloading it from the group factory when the weakly
 * held instance is gone and checking permissions before each access.
 */
public class GroupWrapper extends AbstractWrapper implements IGroup
{
     static final long serialVersionUID = 2265442755070400244L;

     public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/GroupWrapper.java#3 $ from $DateTime: 2011/01/20 14:45:09 $ ($Change: 25777 $)";

     /**
      * Passes the group's unique ID and the attribute list to the superclass and keeps the group
      * itself only weakly, so this wrapper never keeps it from being garbage collected.
      */
     public GroupWrapper(IGroup group,AttributeList attrList)
     {
     	// The cast to IPrincipal reads the ID before any permission check is made; a null group
     	// fails here with a NullPointerException.
     	super(((IPrincipal)group).getUniqueID(),attrList);
        mReadonlyPrincipal = new WeakReference<IPrincipal>(group);
     }

    /**
     * See <code>IPrincipal:getParents(String[] principalTypeIdentifiers, boolean recursive)</code>.
     */
    public Iterator getParents( String[] principalTypeIdentifiers,
                                       boolean recursive)
    {
        // The permission checked is read access to the parent relation attribute; the member
        // queries below check the member relation attribute instead.
        return ((IPrincipal) getCachedGroup("com.sap.security.core.usermanagement.relation",
                                            "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
                                            true)).getParents(principalTypeIdentifiers, recursive);
    }

    /**
     * See <code>IGroup:getUserMembers(boolean getChildMembers)</code>.
     */
    public Iterator getUserMembers(boolean getChildMembers)
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                              true).getUserMembers(getChildMembers);
    }

    /**
     * See <code>IGroup:getGroupMembers(boolean getChildMembers)</code>.
     */
    public Iterator getGroupMembers(boolean getChildMembers)
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                              true).getGroupMembers(getChildMembers);
    }

    /**
     * @see com.sap.security.api.IGroup#isUserMember(String, boolean)
     */
    public boolean isUserMember(String member,
                                boolean checkParents)
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                              true).isUserMember(member,checkParents);
    }

    /**
     * @see com.sap.security.api.IGroup#isGroupMember(String, boolean)
     */
    public boolean isGroupMember(String member,
                                 boolean checkParents)
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                              true).isGroupMember(member,checkParents);
    }

    /**
     * See <code>IGroup:addUserMember(String newMember)</code>.
     */
    public boolean addUserMember(String newMember) throws UMException
    {
        // Adding a member passes read as false, so write permission on the member relation
        // attribute is checked before the change reaches the loaded group.
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                              false).addUserMember(newMember);
    }

    /**
     * See <code>IGroup:addGroupMember(String newMember)</code>.
     */
    public boolean addGroupMember(String newMember) throws UMException
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                              false).addGroupMember(newMember);
    }

    /**
     * See <code>IGroup:removeUserMember(String oldMember)</code>.
     */
    public boolean removeUserMember(String oldMember) throws UMException
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                              false).removeUserMember(oldMember);
    }

    /**
     * See <code>IGroup:removeGroupMember(String oldMember)</code>.
     */
    public boolean removeGroupMember(String oldMember) throws UMException
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                              false).removeGroupMember(oldMember);
    }

    /**
     * See <code>IGroup:getRoles(boolean recursive)</code>.
     */
    public Iterator getRoles(boolean recursive)
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
                              true).getRoles(recursive);
    }


    /**
     * See <code>IGroup:getParentGroups(boolean recursive)</code>.
     */
    public Iterator getParentGroups(boolean recursive)
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
                              true).getParentGroups(recursive);
    }

    /**
     * @see com.sap.security.api.IGroup#isMemberOfRole(String, boolean)
     */
    public boolean isMemberOfRole(String roleId,
                                  boolean recursive)
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
                              true).isMemberOfRole(roleId,recursive);
    }

    /**
     * @see com.sap.security.api.IGroup#isMemberOfGroup(String, boolean)
     */
    public boolean isMemberOfGroup(String groupId,
                                   boolean recursive)
    {
        return getCachedGroup("com.sap.security.core.usermanagement.relation",
                              "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
                              true).isMemberOfGroup(groupId,recursive);
    }

    /**
     * @see com.sap.security.api.IGroup#addToGroup(String)
     */
    public void addToGroup(String id) throws UMException
    {
        // Changing this group's own parent groups or roles is checked as a write on the parent
        // relation attribute, the same attribute the parent and role queries check for reads.
        getCachedGroup("com.sap.security.core.usermanagement.relation",
                       "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
                       false).addToGroup(id);
    }

    /**
     * @see com.sap.security.api.IGroup#removeFromGroup(String)
     */
    public void removeFromGroup(String id) throws UMException
    {
        getCachedGroup("com.sap.security.core.usermanagement.relation",
                       "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
                       false).removeFromGroup(id);
    }

    /**
     * @see com.sap.security.api.IGroup#addToRole(String)
     */
    public void addToRole(String id) throws UMException
    {
        getCachedGroup("com.sap.security.core.usermanagement.relation",
                       "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
                       false).addToRole(id);
    }

    /**
     * @see com.sap.security.api.IGroup#removeFromRole(String)
     */
    public void removeFromRole(String id) throws UMException
    {
        getCachedGroup("com.sap.security.core.usermanagement.relation",
                       "PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
                       false).removeFromRole(id);
    }


    /**
     * See <code>IGroup:getDescription()</code>.
     */
    public String getDescription()
    {
        // Plain attributes use the base user management namespace; here read access to the
        // description attribute is checked before the value is returned.
        return getCachedGroup("com.sap.security.core.usermanagement",
                              "description",
                              true).getDescription();
    }

    /**
     * See <code>IGroup:setDescription(String description)</code>.
     */
    public boolean setDescription(String description) throws UMException
    {
        return getCachedGroup("com.sap.security.core.usermanagement",
                              "description",
                              false).setDescription(description);
    }

    /**
     * See <code>IGroup:getUniqueName()</code>.
     */
    public String getUniqueName()
    {
        return getCachedGroup("com.sap.security.core.usermanagement",
                              "uniquename",
                              true).getUniqueName();
    }

    /**
     * See <code>IPrincipalMaint:setAttribute(String namespace, String name, String[] values)</code>.
     */
    public boolean setAttribute(String namespace, String name, String[] values)
    {
        // The caller's namespace and name serve both for the write permission check and for the
        // update itself, so the check always targets exactly the attribute being changed; a null
        // namespace or name makes getCachedGroup skip the check. The cast requires the loaded
        // group to implement IPrincipalMaint.
        return ((IPrincipalMaint)getCachedGroup(namespace,name,false)).setAttribute(namespace, name, values);
    }

    /**
     * See <code>IPrincipalMaint:addAttributeValue(String namespace, String name, String value)</code>.
     */
    public boolean addAttributeValue(String namespace, String name, String value)
    {
        return ((IPrincipalMaint)getCachedGroup(namespace,name,false)).addAttributeValue(namespace, name, value);
    }

    /**
     * See <code>IPrincipalMaint:removeAttributeValue(String namespace, String name, String value)</code>.
     */
    public boolean removeAttributeValue(String namespace, String name, String value)
    {
        return ((IPrincipalMaint)getCachedGroup(namespace,name,false)).removeAttributeValue(namespace, name, value);
    }

    /**
     * See <code>IPrincipalMaint:setBinaryAttribute(String namespace, String name, byte[] value)</code>.
     */
    public boolean setBinaryAttribute(String namespace, String name, byte[] value)
    {
        return ((IPrincipalMaint)getCachedGroup(namespace,name,false)).setBinaryAttribute(namespace, name, value);
    }

    /**
     * See <code>IPrincipalMaint:isModified()</code>.
     */
    public boolean isModified()
    {
        // A null namespace and attribute make getCachedGroup skip the permission check, so the
        // modification flag is returned without any attribute rights; commit, rollback and save
        // below take the same path.
        return ((IPrincipalMaint)getCachedGroup(null,null,true)).isModified();
    }

    /**
     * See <code>IPrincipalMaint:setDisplayName(String displayName)</code>.
     */
    public boolean setDisplayName(String displayName) throws UMException
    {
        // Display name changes are checked as writes to the displayname attribute, matching the
        // read check in getDisplayName.
        return ((IPrincipalMaint)getCachedGroup("com.sap.security.core.usermanagement","displayname",false)).setDisplayName(displayName);
    }

    /**
     * Returns a stringrepresentation of the wrapper.
     * @return The stringrepresentation of the wrapper.
     */
    public String toString()
    {
        // Builds the text without calling getCachedGroup, so no permission is checked and the weak
        // reference is never reassigned here.
        StringBuffer res = new StringBuffer();
        res.append("Transient data:\n");
        // Transient data from the superclass databag is printed first when it is present.
        if (mTransientPrincipalDatabag != null) res.append(mTransientPrincipalDatabag.toString());
        else res.append("No transient data set.\n");
        res.append("Persistent data:\n");
         IGroup localGroup = null;
        // The reference is null after refresh, so it is tested before get() is called.
        if (mReadonlyPrincipal != null) localGroup =( IGroup) mReadonlyPrincipal.get();
        if (localGroup != null) res.append(localGroup.toString());
        else
        {
             // Falls back to the factory's cache by unique ID; the cast assumes that the
             // configured group factory is a GroupFactory.
             IGroup groupFromCache = ((GroupFactory)UMFactory.getGroupFactory()).getReadonlyGroupFromCache(mUniqueID);
            if (groupFromCache!= null) res.append(groupFromCache.toString());
            else {
            // With no group available, a banner is written instead, holding the class name, the
            // current time and the unique ID if it is known.
            res.append("***************************************************************************\n");
            res.append("* " + getClass().getName() + " " + new Date().toString()+"\n");
            if (mUniqueID != null) res.append("* UniqueID: " +mUniqueID +"\n");
            else {
            res.append("* No UniqueID available because the principal databag is not bound \n");
            res.append("* or not populated by the factory.\n");
            }
            res.append("***************************************************************************\n");
        }
    }
        return res.toString();
    }

   /**
    * See <code>IPrincipalMaint:commit()</code>.
    */
   public void commit() throws UMException
   {
       ((IPrincipalMaint)getCachedGroup(null,null,true)).commit();
   }

   /**
    * See <code>IPrincipalMaint:rollback()</code>.
    */
   public void rollback()
   {
       ((IPrincipalMaint)getCachedGroup(null,null,true)).rollback();
   }

   /**
    * See <code>IPrincipalMaint:save()</code>.
    */
   public void save() throws UMException
   {
       ((IPrincipalMaint)getCachedGroup(null,null,true)).save();
   }

   /**
    * See <code>IPrincipal:getUniqueID()</code>.
    */

   public String getUniqueID()
   {
       // Answered from the stored ID without loading the group or checking permissions, so it
       // works even when the group cannot be loaded.
       return mUniqueID;
   }
   
   /**
    * See <code>IPrincipal:created()</code>.
    */
   public Date created()
   {
       // Creation and modification dates are each checked as reads of their own attribute in the
       // base namespace.
       return((IPrincipal)getCachedGroup("com.sap.security.core.usermanagement","PRINCIPAL_CREATION_DATE",true)).created();
   }

   /**
    * See <code>IPrincipal:lastModified()</code>.
    */
   public Date lastModified()
   {
       return((IPrincipal)getCachedGroup("com.sap.security.core.usermanagement","PRINCIPAL_MODIFY_DATE",true)).lastModified();
   }

   /**
    * See <code>IPrincipal:getAttribute(String namespace, String name)</code>.
    */
   public String[] getAttribute(String namespace, String name)
   {
       return ((IPrincipal)getCachedGroup(namespace,name,true)).getAttribute(namespace,name);
   }

   /**
    * See <code>IPrincipal:getBinaryAttribute(String namespace, String name)</code>.
    */
   public byte[] getBinaryAttribute(String namespace, String name)
   {
       return((IPrincipal)getCachedGroup(namespace,name,true)).getBinaryAttribute(namespace,name);
   }
 
   /**
    * See <code>IPrincipal:getAttributeNamespaces()</code>.
    */
   public String[] getAttributeNamespaces()
   {
       // Listing namespaces and attribute names names no single attribute, so no permission is
       // checked.
       return((IPrincipal)getCachedGroup(null,null,true)).getAttributeNamespaces();
   }

   /**
    * See <code>IPrincipal:getAttributeNames(String namespace)</code>.
    */
   public String[] getAttributeNames(String namespace)
   {
       return((IPrincipal)getCachedGroup(null,null,true)).getAttributeNames(namespace);
   }
   
   /**
    * See <code>IPrincipal:getDisplayName()</code>.
    */
   public String getDisplayName()
   {
       return ((IPrincipal)getCachedGroup("com.sap.security.core.usermanagement","displayname",true)).getDisplayName();
   }

   /**
    * See <code>IPrincipal:isExistenceChecked()</code>.
    */
   public boolean isExistenceChecked()
   {
       return((IPrincipal)getCachedGroup(null,null,true)).isExistenceChecked();
   }

   /**
    * See <code>IPrincipal:refresh()</code>
    */
   public void refresh() throws UMException
   {
       // Invalidating the cache entry and then dropping the weak reference makes the next
       // getCachedGroup call ask the factory for the group again. If only the cache entry were
       // cleared, a held instance that is still reachable would keep being returned.
       UMFactory.getGroupFactory().invalidateCacheEntry(mUniqueID);
       mReadonlyPrincipal = null;
   }

   /**
    * Returns the readonly group, reloading it if the weak reference was cleared,
    * and checks the permission for the given attribute if one is named.
    */
   private IGroup getCachedGroup(String namespace,String attribute,boolean read)
   {
      try
      {
      
          IGroup g = null;
          // The reference is null only after refresh; otherwise get() returns null once the
          // collector has cleared it.
          if (mReadonlyPrincipal != null) g= (IGroup)mReadonlyPrincipal.get();
            if ( g == null)
            {
                // Without an attribute list the factory's single-argument lookup is used;
                // otherwise the list is passed along to the two-argument lookup.
                if (mAttributeList == null)
                {
                   g = ((GroupFactory)UMFactory.getGroupFactory()).getReadonlyGroup(mUniqueID);
                }
                else
                {
                   g = ((GroupFactory)UMFactory.getGroupFactory()).getReadonlyGroup(mUniqueID,mAttributeList);
                }
                // The reloaded group is again held only weakly, so no strong reference survives
                // between calls and a later call may reload it once more.
                mReadonlyPrincipal = new WeakReference<IPrincipal>(g);
            }
            // Both names must be non-null for the check, and the cast requires the loaded group to
            // be an AbstractPrincipal. For example, getDescription passes the base namespace,
            // "description" and true, so read access to description is checked before the value is
            // returned.
            if ((namespace != null) && (attribute != null))((AbstractPrincipal) g).checkPermission(namespace,attribute,read);
        return g;
     }
     catch (UMException umex) 
    {
        // UMException from loading is rethrown as PrincipalNotAccessibleException. This method
        // declares no exceptions, so that type must be unchecked, and callers such as
        // getDescription pass it on without a throws clause.
        throw(new PrincipalNotAccessibleException(umex));
    }
   }

    /**
     * @see com.sap.security.api.IPrincipal#isMutable()
     */
    public boolean isMutable()
    {
        return ((IPrincipal)getCachedGroup(null,null,true)).isMutable();
    }

   /**
    * Equal to any IGroup with the same unique ID, wrapped or not, so from this side a wrapper
    * equals the group it wraps.
    */
   public boolean equals(Object another)
   {
  	 if (! (another instanceof IGroup)) return false;
	  IGroup u = (IGroup)another;
	    return mUniqueID.equals(u.getUniqueID());
   }

   public int hashCode()
   {
	    // Hashes only the unique ID, which keeps it consistent with equals.
	    return mUniqueID.hashCode();
   }

   
    /**
     * @see com.sap.security.api.IPrincipal#getAttributeType(String, String)
     */
    public String getAttributeType(String namespace, String attributeName)
    {
        return ((IPrincipal)getCachedGroup(namespace,attributeName,true)).getAttributeType(namespace,attributeName);
    }

    /**
     * See <code>IPrincipalSet:getMembers(boolean getChildMembers)</code>.
     */
    public Iterator getMembers(boolean getChildMembers)
    {
        // Set-style member access casts the loaded group to AbstractPrincipalSet, so the factory's
        // group must extend that class. Permissions are checked on the member relation attribute,
        // as in the IGroup member methods.
        return ((AbstractPrincipalSet)getCachedGroup("com.sap.security.core.usermanagement.relation",
                                                      "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                                                      true)).getMembers(getChildMembers);
    }

    /**
     * See <code>IPrincipalSet:isMember(String member, boolean recursive)</code>.
     */
    public boolean isMember(String member, boolean recursive)
    {
        return ((AbstractPrincipalSet)getCachedGroup("com.sap.security.core.usermanagement.relation",
                                                     "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                                                     true)).isMember(member, recursive);
    }

    /**
     * See <code>IPrincipalSet:addMember(String newMember)</code>.
     */
    public boolean addMember(String newMember) throws UMException
    {
        // Adding a member through the set interface is checked as a write, like addUserMember and
        // addGroupMember.
        return ((AbstractPrincipalSet)getCachedGroup("com.sap.security.core.usermanagement.relation",
                                                     "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                                                     false)).addMember(newMember);
    }

    /**
     * See <code>IPrincipalSet:removeMember(String oldMember)</code>.
     */
    public boolean removeMember(String oldMember) throws UMException
    {
        return ((AbstractPrincipalSet)getCachedGroup("com.sap.security.core.usermanagement.relation",
                                                     "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                                                     false)).removeMember(oldMember);
    }

}
