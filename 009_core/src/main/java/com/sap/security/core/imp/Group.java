package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.AttributeValueAlreadyExistsException;
import com.sap.security.api.GroupAlreadyExistsException;
import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupFactory;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.CrossTenantAccessDeniedException;
import com.sap.security.core.persistence.datasource.DuplicateKeyException;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagMaint;
import com.sap.security.core.persistence.util.DataSourceFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;

/**
 * Class Group implements the IGroup interface. This class extends AbstractPrincipalSet
 */
public class Group extends AbstractPrincipalSet implements IGroup
{
    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/Group.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
    static final long serialVersionUID = 7470814208608214542L;

    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    public static AttributeList GROUP_DEFAULT_ATTRIBUTES = new AttributeList(false);
    static 
    {
        GROUP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "uniquename", 1);
    
        try 
        {
          // "company" is added to the default attributes only when the factory reports a
          // non-global repository. If that check throws, the exception is only traced and the list
          // keeps just "uniquename".
          if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable())
			GROUP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "company", 1);
        }
        catch (Exception e)
        {
            if (mTrace.beInfo())
            {
                mTrace.infoT("<init>", e);
            }
        }
    }

    /**
     * Group constructor
     * 
     * @param uniqueID
     *            the unique ID of the group
     * 
     */
    public Group(String uniqueID)
    {
        // The existence check runs immediately with the default attribute list.
        this(uniqueID, true, null);
    }

    /**
     * Group constructor
     * 
     * @param uniqueID
     *            the unique ID of the group
     * @param populateAttributes
     *            AttributeList with all attributes that should be available for this group
     * 
     */
    public Group(String uniqueID, AttributeList populateAttributes)
    {
        this(uniqueID, true, populateAttributes);
    }

    /**
     * Group constructor
     * 
     * @param uniqueID
     *            the unique ID of the group
     * @param checkExistence
     *            if true, the check for the existence of the group in the persistent storage is done immediately,
     *            otherwise the group object is only initialized but the check is done on first access.
     * 
     */
    public Group(String uniqueID, boolean checkExistence)
    {
        super(uniqueID, checkExistence, null);
    }

    /**
     * Group constructor
     * 
     * @param uniqueID
     *            the unique ID of the group
     * @param checkExistence
     *            if true, the check for the existence of the group in the persistent storage is done immediately,
     *            otherwise the group object is only initialized but the check is done on first access.
     * @param populateAttributes
     *            AttributeList with all attributes that should be available for this group
     */
    public Group(String uniqueID, boolean checkExistence, AttributeList populateAttributes)
    {
        super(uniqueID, checkExistence, populateAttributes);
    }

    /**
     * group constructor using an PrincipalDatabag
     * 
     * @param principal
     *            PrincipalDatabag representing the group
     */
    public Group(IPrincipalDatabag principal)
    {
        // A plain databag leaves mPrepared false, so commit() rejects changes on this object.
        mPrincipalDatabag = principal;
    }

    /**
     * group constructor using an IPrincipalDatabagMaint
     * 
     * @param principalMaint
     *            IPrincipalDatabagMaint representing the group
     */
    public Group(IPrincipalDatabagMaint principalMaint)
    {
        mPrincipalDatabag = principalMaint;
        // Wrapping a maintenance databag makes the group mutable, so commit() is allowed.
        mPrepared = true;
    }

    /**
     * Loads the data of the group from the persistence
     * 
     * @param uniqueID
     *            the unique ID of the group
     */
    protected synchronized void init(String uniqueID)
    {
        if (mAttributeList == null)
        {
            // The shared static default list is used directly, without a copy, when no attribute
            // list was given.
            mAttributeList = GROUP_DEFAULT_ATTRIBUTES;
        }

        try
        {
            mPrincipalDatabag = PrincipalDatabagFactory.getInstance().getPrincipalDatabag(uniqueID,
                    mAttributeList, true);
        }
        catch (PersistenceException ex)
        {
            throw new UMRuntimeException(ex);
        }

        // A null databag from the factory means no group has this ID. This is turned into a
        // runtime exception, so callers never get a half-initialized group.
        if (mPrincipalDatabag == null)
        {
            throw new UMRuntimeException("Group "
                    + uniqueID + " doesn't exist!");
        }

        // Clearing this flag marks the lazy existence check done, so it is not repeated on later
        // access.
        mExistenceNotChecked = false;
    }

    /** 
     * init a new group 
     *  
     * Default constructor for object creation stuff. Don't use unless you really know what you're doing! 
     */
    protected Group()
    {
        // The databag is created with a null unique ID. commit() relies on this to treat the group
        // as new.
        PrincipalDatabagMaint newPrincipal = new PrincipalDatabagMaint(null);
        newPrincipal.setAttributeValues("com.sap.security.core.usermanagement",
                "PRINCIPAL_TYPE_ATTRIBUTE", convertToVector("GRUP"));

        mPrincipalDatabag = newPrincipal;
        mPrepared = true;
    }

    /**
     * Returns the GroupFactory instance.
     * 
     * @return IGroupFactory GroupFactory instance
     */
    public IGroupFactory getGroupFactory()
    {
        return UMFactory.getGroupFactory();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object another)
    {
        if (!(another instanceof IGroup))
            return false;

        IGroup otherGroup = (IGroup)another;

        // Equality uses only the unique ID, so any IGroup implementation with the same ID compares
        // equal. hashCode follows the same rule.
        return mPrincipalDatabag.getUniqueID().equals(otherGroup.getUniqueID());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
	public int hashCode()
    {
        return mPrincipalDatabag.getUniqueID().hashCode();
    }

    /**
     * Checks if adding a member to this group would result in a cycle.
     * 
     * @throws UMException
     *             when a cycle is detected
     */
    private void checkForCycle() throws UMException
    {
        IPersistenceCollection values = null;
        String id = null;
        String uniqueID = mPrincipalDatabag.getUniqueID();

        // Parent groups come from a read-only copy loaded by unique ID. This reflects the
        // persisted hierarchy, not unsaved changes held in this object's databag.
        IGroup group = ((GroupFactory)UMFactory.getGroupFactory()).getReadonlyGroup(uniqueID);

        PrincipalIteratorImpl parentGroups = (PrincipalIteratorImpl)group.getParentGroups(true);

        values = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(
					"com.sap.security.core.usermanagement.relation",
					"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
					0);
        if (values != null)
        {
            Iterator iter = values.iterator();

            while (iter.hasNext())
            {
                
                id = (String)iter.next();
                
                // Only members whose ID starts with "GRUP" can close a cycle. A group member that
                // is an ancestor of this group, or this group itself, is rejected before anything
                // is written.
                if (id.startsWith("GRUP") 
                        &&  (parentGroups.contains(id)
                            || uniqueID.equals(id)))
                {
                    throw new UMException("Adding member \""
                            + id + "\" to group \""
                            + uniqueID + "\" is not allowed, because this would create a cycle.");
                }
            }
        }
                

		// The same member attribute is read a second time with a different last argument, and
		// those values get the same cycle test. Both passes must stay in sync.
		values = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(
					"com.sap.security.core.usermanagement.relation",
					"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
					2);
        if (values != null)
        {
            Iterator iter = values.iterator();

            while (iter.hasNext())
            {
                id = (String)iter.next();
                
                if (id.startsWith("GRUP") 
                        &&  (parentGroups.contains(id)
                            || uniqueID.equals(id)))
                {
                    throw new UMException("Adding member \""
                            + id + "\" to group \""
                            + uniqueID + "\" is not allowed, because this would create a cycle.");
                }
            }
        }
    }
 
    /**
     * Checks if group members are compatible with the tenant id of this group.
     * 
     * @throws UMException
     *             if the check of a member fails
     */
    private void checkMembers() throws UMException
    {
        if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable())
        {
            // check if group has tenantId
            String [] company =  getAttribute("com.sap.security.core.usermanagement", "company");
            String tenantOfGroup = null;
            // A "company" value counts as the group's tenant only when exactly one value is
            // present. No value or several values both leave the tenant null.
            if ((company != null) && (company.length == 1))
            {
                tenantOfGroup = company[0];
            }
            
            // A tenant value that names no available tenant is treated like no tenant at all, so
            // members are checked against null.
            if ((tenantOfGroup != null) && (!DataSourceFactory.getInstance().isTenantAvailable(tenantOfGroup)))
            {
                tenantOfGroup = null;
            }
            
            IPersistenceCollection values = null;
            String id = null;
            String uniqueID = mPrincipalDatabag.getUniqueID();
    
            values = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(
    						"com.sap.security.core.usermanagement.relation",
    						"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
    						0);
            if (values != null)
            {
                Iterator iter = values.iterator();
				String tenantOfUser;
				IGroup tempGroup;
				String [] tenant;
                String tenantOfTempGroup;
    
                while (iter.hasNext())
                {
                    id = (String)iter.next();
    
                    // Members are classified by ID prefix. User IDs take their tenant from
                    // TenantFactory, while group members read their own "company" attribute. Any
                    // other prefix is not checked.
                    if (id.startsWith("USER"))
                    {
                        tenantOfUser = TenantFactory.getInstance().getTenant(id);
                        isAllowedTenantCombination(id, uniqueID, tenantOfUser, tenantOfGroup);
                    }
                    else if (id.startsWith("GRUP"))
                    {
                        tempGroup = ((GroupFactory) UMFactory.getGroupFactory()).getReadonlyGroup(id);
                        tenant = tempGroup.getAttribute("com.sap.security.core.usermanagement", "company");
    
                        tenantOfTempGroup = null;
                        if ((tenant != null) && (tenant.length == 1))
                        {
                            tenantOfTempGroup = tenant[0];
                        }
    
                        isAllowedTenantCombination(id, uniqueID, tenantOfTempGroup, tenantOfGroup);
                    }
                }
            }
    
    		// This is the second pass over the member attribute with a different last argument. It
    		// applies the same tenant rules as the first pass.
    		values = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(
    					"com.sap.security.core.usermanagement.relation",
    					"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
    					2);
            if (values != null)
            {
                Iterator iter = values.iterator();
				String tenantOfUser;
				IGroup tempGroup;
				String [] tenant;
                String tenantOfTempGroup;
    
                while (iter.hasNext())
                {
                    id = (String)iter.next();
    
                    if (id.startsWith("USER"))
                    {
                        tenantOfUser = TenantFactory.getInstance().getTenant(id);
                        isAllowedTenantCombination(id, uniqueID, tenantOfUser, tenantOfGroup);
                    }
                    else if (id.startsWith("GRUP"))
                    {
                        tempGroup = ((GroupFactory) UMFactory.getGroupFactory()).getReadonlyGroup(id);
                        tenant = tempGroup.getAttribute("com.sap.security.core.usermanagement", "company");
    
                        tenantOfTempGroup = null;
                        if ((tenant != null) && (tenant.length == 1))
                        {
                            tenantOfTempGroup = tenant[0];
                        }
    
                        isAllowedTenantCombination(id, uniqueID, tenantOfTempGroup, tenantOfGroup);
                    }
                }
            }
        }
    }

    /**
     * Saves & commits the group to the persistent storage
     * 
     * @throws UMException
     *             if the save-operation fails
     */
    public void commit() throws UMException
    {
        // Only objects built from a maintenance databag or the protected default constructor set
        // mPrepared. Objects loaded by ID are read-only here.
        if (!mPrepared)
        {
            String errorMessage = "Maint method commit cannot be used because the group is not mutable!";
            throw new UMException(errorMessage);
        }
        if (mPrincipalDatabag.containsIllegalData())
        {
            throw new UMException("Namespaces, attributes and values "
                    + "must not contain leading or trailing spaces.");
        }

        // A group that has never been persisted has no unique ID yet. This flag decides whether
        // the databag is created or updated, whether the cycle check runs, and which duplicate-key
        // exception is thrown.
        boolean isNewGroup = mPrincipalDatabag.getUniqueID() == null;

        if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable())
        {
            checkMembers();
        }

        // The cycle check needs an existing unique ID to look up parent groups, so it is skipped
        // for new groups, which cannot be anyone's parent yet.
        if (!isNewGroup)
        {
            checkForCycle();
        }

        IDistributedTransaction dTrans = null;

		try
		{
			IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();

			dTrans = mFactory.createDistributedTransaction();

			if (isNewGroup)
			{
				// check if group has tenantId
				String uniqueName = getUniqueName();
				if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable())
				{
					// try to set tenant id for new groups
					String [] splittedUniqueName = TenantFactory.splitClientId(uniqueName);
					// A null first part means the unique name carries no tenant prefix. The tenant
					// is then taken from the logged-in user's adapter or, for a service provider
					// admin, from the transient TENANT attribute.
					if (splittedUniqueName[0] == null)
					{						
						String adapterOfLoggedInUser = TenantFactory.getAdapterIdOfLoggedInUser();
						if (adapterOfLoggedInUser != null)
						{
							String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(adapterOfLoggedInUser);

							if (tenant != null)
							{
								// set tenant attribute
								setAttribute("com.sap.security.core.usermanagement", "company", new String [] {tenant});

								// The unique name is prefixed with the tenant and a backslash, for
								// example tenant "T1" and name "admins" give "T1\admins". The
								// "company" attribute holds the same tenant.
								uniqueName = tenant + '\\' + uniqueName;
								setUniqueName (uniqueName);
							}
						}
						else if (TenantFactory.isLoggedInUserServiceProviderAdmin())
						{
							// get tenant from transient attribute
							String tenant = (String)getTransientAttribute("com.sap.security.core.usermanagement", "TENANT");
							if (tenant != null)
							{
								// check if tenant exist
								tenant = DataSourceFactory.getInstance().getNomalizedTenantId(tenant);

								if (tenant != null)
								{
									// set tenant attribute
									setAttribute("com.sap.security.core.usermanagement", "company", new String [] {tenant});

									uniqueName = tenant + '\\' + uniqueName;
									setUniqueName (uniqueName);
								}
							}
						}
					}
					else
					{
						// tenant id from unique name has priority over the attribute value
						String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(splittedUniqueName[0]);
						setAttribute("com.sap.security.core.usermanagement", "company", new String [] {tenant});

						uniqueName = tenant + '\\' + splittedUniqueName[1];
						setUniqueName (uniqueName);
					}
				}

                // let's check uniqueName just in time.
                try
                {
                    // The unique name is checked again right before creation because another
                    // session may have created the same name since this object was built.
                    // NoSuchPrincipalException is the expected outcome here.
                    IGroup group = UMFactory.getGroupFactory().getGroupByUniqueName(getUniqueName());
                    
                    if (group != null)
                        throw new UMException("A group with the unique name "+getUniqueName()+" was created on the persistence in the meantime!");
                } catch (NoSuchPrincipalException nspex)
                {
                    // ok, it does not exist...
                    if (mTrace.beDebug())
                      mTrace.debugT("commit", nspex);
                }

	  			mPrincipalDatabag = mFactory.createPrincipalDatabag(dTrans,
							(IPrincipalDatabagMaint) mPrincipalDatabag);
			}
			else
			{
				mFactory.updatePrincipalDatabag((IPrincipalDatabagMaint) mPrincipalDatabag,
						dTrans);
			}

			dTrans.commit();
			
			// After the commit, the databag is replaced by a fresh maintenance databag that holds
			// the committed state. For updates, the pending changes are also merged in, so the
			// object stays mutable for further commits.
			String uniqueID = mPrincipalDatabag.getUniqueID();
			IInternalPrincipalDatabagMaint clearUpdateDatabag = new PrincipalDatabagMaint(uniqueID);
			clearUpdateDatabag.assimilatePrincipalDatabag((IInternalPrincipalDatabag) mPrincipalDatabag);
			if (!isNewGroup)
			{
				clearUpdateDatabag.mergePrincipalDatabag((IInternalPrincipalDatabagMaint) mPrincipalDatabag);
			}
			mPrincipalDatabag = clearUpdateDatabag;
		}
		catch (DuplicateKeyException dkex)
		{
			// A duplicate key on creation means the unique name is taken. On an update, it is
			// reported as a conflicting attribute value.
			if (isNewGroup)
			{
				throw new GroupAlreadyExistsException(dkex,
						"Group with unique name \"" + getUniqueName() + "\" already exists.");
			}
			else
			{
				throw new AttributeValueAlreadyExistsException(dkex);
			}
		}
		catch (CrossTenantAccessDeniedException ctadeex)
		{
			throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
		}
		finally
		{
			// This rollback runs on every exit, including after a successful commit and when an
			// exception propagates, so any work not committed through dTrans is discarded before
			// the method leaves.
			if (dTrans != null)
			{
				dTrans.rollback();
			}
		}		

		//reset unique name 
		mClientAwareUniqueName = null;		
    }

    /**
     * Does nothing.
     * 
     * @exception UMException
     *                declared by the interface
     */
    public void save() throws UMException
    {
    }

    /**
     * Adds this group to the parent group with the given unique ID. The relation is persisted immediately.
     * 
     * @param id
     *            uniqueID of the parent group
     * 
     * @exception UMException
     *                if the adding to the parent group fails
     */
    public void addToGroup(String id) throws UMException
    {
        // different from other attributes we persist relations immediately.
        // this is done 'cause of the problem of synchonizing the relations of
        // to groups

        UMFactory.getGroupFactory().addGroupToParent(getUniqueID(), id);

        // The relation is already persisted through the factory. The cached direct-parent list is
        // updated only if it was loaded, and a duplicate ID is not added twice.
        IPersistenceCollection mDirectGroups = mPrincipalDatabag.getDirectParents("GRUP");
        if (mDirectGroups != null)
            if (!mDirectGroups.contains(id))
                mDirectGroups.add(id);

        // Both cached parent sets are dropped so they are recomputed with the new relation.
        mParentsOfInterest = null;
        mAllParents = null;
    }

    /**
     * Removes this group from the parent group with the given unique ID. The relation is persisted immediately.
     * 
     * @param id
     *            uniqueID of the parent group
     * 
     * @exception UMException
     *                if the removing from the parent group fails
     */
    public void removeFromGroup(String id) throws UMException
    {
        // different from other attributes we persist relations immediately.
        // this is done 'cause of the problem of synchonizing the relations of
        // to groups
        UMFactory.getGroupFactory().removeGroupFromParent(getUniqueID(), id);

        // The local direct-parent cache is updated only when present, mirroring the persisted
        // removal.
        IPersistenceCollection mDirectGroups = mPrincipalDatabag.getDirectParents("GRUP");
        if (mDirectGroups != null)
            if (mDirectGroups.contains(id))
                mDirectGroups.remove(id);

        mParentsOfInterest = null;
        mAllParents = null;
    }

    /**
     * Adds this group to the role with the given unique ID. The relation is persisted immediately.
     * 
     * @param id
     *            uniqueID of the role
     * 
     * @exception UMException
     *                if the adding of the group fails
     */
    public void addToRole(String id) throws UMException
    {
        // as long as the problem of synchronizing direct relations
        // between roles and groups is not overcome, we persist
        // the new relation immediately.
        UMFactory.getRoleFactory().addGroupToRole(getUniqueID(), id);

        // This keeps the loaded direct-role cache consistent with the relation just persisted,
        // without adding a duplicate.
        IPersistenceCollection mDirectRoles = mPrincipalDatabag.getDirectParents("ROLE");
        if (mDirectRoles != null)
            if (!mDirectRoles.contains(id))
                mDirectRoles.add(id);

        mAllParents = null;
        mParentsOfInterest = null;
    }

    /**
     * Removes this group from the role with the given unique ID. The relation is persisted immediately.
     * 
     * @param id
     *            uniqueID of the role
     * 
     * @exception UMException
     *                if the removing of the group fails
     */
    public void removeFromRole(String id) throws UMException
    {
        // as long as the problem of synchronizing direct relations
        // between roles and groups is not overcome, we persist
        // the new relation immediately.
        UMFactory.getRoleFactory().removeGroupFromRole(getUniqueID(), id);

        // The role ID is removed from the cached direct roles only if that cache is loaded.
        IPersistenceCollection mDirectRoles = mPrincipalDatabag.getDirectParents("ROLE");
        if (mDirectRoles != null)
            if (mDirectRoles.contains(id))
                mDirectRoles.remove(id);

        // Parent caches are reset so role membership is recomputed on next access.
        mAllParents = null;
        mParentsOfInterest = null;
    }

}
