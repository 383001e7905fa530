package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.AttributeValueAlreadyExistsException;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSet;
import com.sap.security.api.NoSuchPCDRoleException;
import com.sap.security.api.PrincipalAlreadyExistsException;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.logon.imp.AnonymousUser;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.CrossTenantAccessDeniedException;
import com.sap.security.core.persistence.datasource.DuplicateKeyException;
import com.sap.security.core.persistence.datasource.NOPcdRoleException;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagMaint;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;

import java.util.Collection;
import java.util.Iterator;

/**
 * Principal backed by a data bag; also serves as a set of members (groups, roles) whose membership
 * is stored in the relation namespace under PRINCIPAL_RELATION_MEMBER_ATTRIBUTE.
 */
public class Principal extends AbstractPrincipal implements IPrincipal, IPrincipalMaint, IPrincipalSet {

	/**
	 * Identifies the version of this object and returns the version string in SAP-conventional style.
	 */
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/Principal.java#4 $ from $DateTime: 2013/07/23 15:06:16 $ ($Change: 27175 $)";	
	
	static final long serialVersionUID = 7470814208608214542L;

	/**
	 * Internal trace object.
	 */
	private static IUMTrace mTrace
		= InternalUMFactory.getTrace(VERSIONSTRING);
	
	/**
	 * Stores all direct child usrs of this principal as PersistenceCollection.
	 */
	protected IPersistenceCollection mDirectChildUsers;
	/**
	 * Stores all direct child groups of this principal as PersistenceCollection.
	 */
	protected IPersistenceCollection mDirectChildGroups;
	/**
	 * Stores all direct children of this principal  as PersistenceCollection.
	 */
	protected IPersistenceCollection mAllDirectMembers;

	/**
	 * Initialize principal in order to read from a data store. Checks if principal exists and retrieves only the attributes
	 * belonging to the specified namespace and names.
	 * @param uniqueID the unique identifier of the principal
	 * @param populateAttributes which attributes should be cached
	 */
	public Principal(String uniqueID, AttributeList populateAttributes) {
		// Existence is always checked when attributes to populate are given.
		this(uniqueID, true, populateAttributes);
	}
	
	public Principal(String uniqueID, boolean checkExistence) {
		super(uniqueID, checkExistence, null);
	}	
	
	public Principal(String uniqueID, boolean checkExistence, AttributeList populateAttributes) {
		super(uniqueID, checkExistence, populateAttributes);
	}	

	/**
	 * Constructs a new Principal.
	 * @param principalMaint data bag of the principal to be changed
	 */
	public Principal(final IPrincipalDatabagMaint principalMaint) {
   	   
        if (mTrace.bePath()) {
            mTrace.entering("constructor", new Object[] { principalMaint });
        }

        // A maintenance data bag makes the principal mutable, so commit and save are allowed.
        super.mPrincipalDatabag = principalMaint;
        super.mPrepared = true;
        if (mTrace.bePath()) {
            mTrace.exiting("constructor");
        }
    }

	/**
	 * Equality and hash code both use only the unique ID of the data bag, so they stay consistent;
	 * a principal whose data bag has no unique ID yet cannot be compared or hashed.
	 */
	public boolean equals(Object another) {

		if (!(another instanceof IPrincipal)) {
			return false;
		}

		IPrincipal u = (IPrincipal) another;

		// Principals are compared by their unique IDs.
		return mPrincipalDatabag.getUniqueID().equals(u.getUniqueID());

	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return mPrincipalDatabag.getUniqueID().hashCode();
	}
	
	/**
	 * Internal constructor.
	 * @param principal Data bag to be used internally.
	 */
	public Principal(final IPrincipalDatabag principal) {
		
		if (mTrace.bePath()) {
			mTrace.entering("constructor", new Object[] { principal });
		}

		// mPrepared stays false here, so commit and save on this object are rejected.
		super.mPrincipalDatabag = principal;

		if (mTrace.bePath()) {
			mTrace.exiting("constructor");
		}
	}
    
    public Principal(){
    }

	/**
	 * Adds a member to a principal.
	 * @param newMember Unique ID of the new member principal.
	 * @return True if member has been added.
	 */
    public boolean addMember(final String newMember) throws UMException {

		// Rejects null before the attribute is touched, so no null value reaches the data bag.
		if (newMember == null) {
			throw new UMException("Cannot add member which has unique id null.");
		}

		// The SAP* user is never stored as a member, whatever the principal type.
		if (newMember.equals("USER.SUPERUSER_DATASOURCE.SAPASTERISK")) {
			throw new UMException("SAP* cannot be member of groups and roles.");
		}

        // add new member to current children
		addAttributeValues("com.sap.security.core.usermanagement.relation", 
						   "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", 
						   newMember);

		// The cached member list is updated only if already loaded; when null it is built later
		// from the data bag, which already holds the new value.
		if (mAllDirectMembers != null && !mAllDirectMembers.contains(newMember)) {
	
			// The contains check keeps the cache free of duplicates when the same member is added
			// twice.
			mAllDirectMembers.add(newMember);
		}
		
		return true;
    }

	/**
	 * Removes a member from a principal.
	 * @param oldMember Unique ID of member principal to be removed.
	 * @return True if member has been removed.
	 */
	public boolean removeMember(final String oldMember) throws UMException{

		// No null check here, unlike addMember; the value is passed as is to the attribute
		// removal.
		removeAttributeValues("com.sap.security.core.usermanagement.relation", 
							  "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", 
							  oldMember);

		if (mAllDirectMembers != null && mAllDirectMembers.contains(oldMember)) {
			mAllDirectMembers.remove(oldMember);
		}
		// Always returns true; a member that was not present is not reported.
		return true;
	}

	/**
	 * Find out if a given user is a member of this group.
     * @param member Unique identifier of the member principal.
     * @param recursive Also search in child groups for membership.
     * @return true, if <CODE>member</CODE> is a contained in principal group.
	 */
	public boolean isMember(String member, boolean recursive) {

		if (member != null) {

			if (mPrepared && mPrincipalDatabag instanceof IInternalPrincipalDatabagMaint) {
				// Prio 1: Check if users has been removed properly from the group.

				IPersistenceCollection vals = null;

				vals = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(
						"com.sap.security.core.usermanagement.relation", 
						"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", 1);
				
				// Kind 1 holds removed values; a pending removal overrides any stored membership.
				if (vals != null && vals.contains(member)) {
					// removed
					return false;
				}

				// Prio 2: If value has been added, we are done.

				vals = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(
						"com.sap.security.core.usermanagement.relation", 
						"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", 0);
				
				if (vals != null && vals.contains(member)) {
					// added
					return true;
				}

				// Prio 3: If the member attribute is listed among the attributes of kind 3,
				// the member is not present.

				Iterator en = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getAllAttributes(
						"com.sap.security.core.usermanagement.relation", 3).iterator();
				// Kind 3 lists attributes that were removed as a whole, so no member can be
				// present.
				String attributeName;
			
				while (en.hasNext()) {
					attributeName = (String)en.next();
					if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
						return false;
					}
				}

				// Prio 4: If contained in the values of kind 2, we also know the result.

				vals = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(
						"com.sap.security.core.usermanagement.relation", 
						"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", 2);
				
				if (vals != null && vals.contains(member)) {
					// added
					return true;
				}

				// If none of the conditions above holds, the check is done via the member principal.
			}


			// Falls back to the stored relation seen from the member side. Read failures are
			// turned into an unchecked PrincipalNotAccessibleException.
			try {
				Principal theMemberObject = 
					(Principal)((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipal(member);
				
				return theMemberObject.isMemberOfPrincipalSet(getUniqueID(), 
															  recursive);
				
			} catch(UMException umex) {
				throw new PrincipalNotAccessibleException(umex);
			}
		}

		return false;
    }

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipal#isMemberOfPrincipalSet(java.lang.String, boolean)
	 */
	public boolean isMemberOfPrincipalSet(String principalSet,
			boolean recursive) throws UMException {

		// Resolved parents, when cached, answer a recursive check without reading the store.
		if (recursive && mAllResolvedParents != null && mAllResolvedParents.contains(principalSet)) {
			return true;
		}

		IPersistenceCollection c = getParentsOfType(new String[] {principalSet.substring(0,4)}, false);

		// Direct parents are tried first, and the recursive parent read happens only when they do
		// not contain the set.
		if (recursive) {
			if (c != null && c.contains(principalSet)) {
				return true;
			}
			c = getParentsOfType(new String[] {principalSet.substring(0,4)}, true);
		}
		if (c != null) {
			return c.contains(principalSet);
		}
		return false;
	    
	}
	
	// Internal methods.
	// ---------------------------------------------------------------

	/**
	 * Find out if a given user is a member of this group checked by search.
	 * @param member Unique identifier of the user to check.
	 */
	protected boolean isMember_CheckedBySearch(final String member) throws UMException {

		if (mPrepared && mPrincipalDatabag instanceof IInternalPrincipalDatabagMaint) {
			
			// Prio 1: Check if users has been removed properly from the group.

			IPersistenceCollection vals = null;

			vals = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(					
					"com.sap.security.core.usermanagement.relation", 
					"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", 1);
			
			if (vals != null && vals.contains(member)) {
				// removed
				return false;
			}

			// Prio 2: If value has been added, we are done.

			vals = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(		
					"com.sap.security.core.usermanagement.relation", 
					"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", 0);
			
			if (vals != null && vals.contains(member)) {
				// added
				return true;
			}

			// Prio 3: If the member attribute is listed among the attributes of kind 3,
			// the member is not present.

			Iterator en = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getAllAttributes(
					"com.sap.security.core.usermanagement.relation", 3).iterator();
			String attributeName;
		
			while (en.hasNext()) {
				attributeName = (String)en.next();
				if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
					return false;
				}
			}

			// Prio 4: If contained in the values of kind 2, we also know the result.

			vals = ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).getValues(					
					"com.sap.security.core.usermanagement.relation", 
					"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", 2);
			
			if (vals != null && vals.contains(member)) {
				// added
				return true;
			}

			// If none of the conditions above holds, the check is done via search.
		}



	    // Check via search...
	    SearchCriteria sc = new SearchCriteria(UMFactory.getPrincipalFactory().getPrincipalTypeIdentifier(getUniqueID()));
	    sc.addEqualsElement("com.sap.security.core.usermanagement.relation", 
						    "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", 
						    member, 
						    true);

	    IPersistenceCollection result = 
	    	PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);

	    // True only if this principal's own ID is among the search hits.
	    return result.contains(getUniqueID());
    }

    
	/**
	 * Return all member of current group.
	 * @param getChildMembers If true get all members of child groups, otherwise return only the direct children of current group.
	 * @return Iterator of members.
	 */
    @Override
    public Iterator getMembers(boolean getChildMembers) {
    	return getMembers(getChildMembers, true);
    }
    
	/**
	 * Return all member of current group.
	 * @param getChildMembers If true get all members of child groups, otherwise return only the direct children of current group.
	 * @param checkExistence Check principal objects for existence.
     * @return principal iterator.
	 */
    public Iterator getMembers(boolean getChildMembers, boolean checkExistence) {
    	// A new collection per call tracks visited IDs, so cycles between groups end instead of
    	// recursing forever.
    	IPersistenceCollection alreadyProcessedPrincipals = new PersistenceCollection();

    	PrincipalIteratorImpl result = null;

    	if (checkExistence) {	
    		result = new PrincipalIteratorImpl((IPersistenceCollection)getMembersInternal(getChildMembers, alreadyProcessedPrincipals).clone(),
    				PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);
    	} else {
    		result = new PrincipalIteratorImpl(getMembersInternal(getChildMembers, alreadyProcessedPrincipals),
    				PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
    	}

    	return result;
    }

	/**
	 * Return all member of current group.
	 * @param getChildMembers If true get all members of child groups, otherwise return only the direct children of current group.
	 * @param alreadyProcessedPrincipals Members that has already been added to the group's children
	 * @param checkExistence Check principal objects for existence.
	 * @return Iterator of members.
	 */
    public Iterator getMembers(boolean getChildMembers, IPersistenceCollection alreadyProcessedPrincipals, boolean checkExistence) {
    	if (checkExistence) {	
    		// With existence checks the result is cloned, so the iterator does not share the
    		// collection held in mAllDirectMembers.
    		return new PrincipalIteratorImpl((IPersistenceCollection)getMembersInternal(getChildMembers, alreadyProcessedPrincipals).clone(),
    				PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);
    	}

    	return new PrincipalIteratorImpl(getMembersInternal(getChildMembers, alreadyProcessedPrincipals),
    			PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
   }

	/**
	 * Return all member of current group.
	 * @param getChildMembers If true get all members of child groups, otherwise return only the direct children of current group.
	 * @param alreadyProcessedMembers Members that has already been added to the group's children
	 * @return Collection of member unique IDs.
	 */
    protected IPersistenceCollection getMembersInternal(boolean getChildMembers,
								IPersistenceCollection alreadyProcessedMembers) {

    	if (!getChildMembers) {
    		if (mAllDirectMembers == null) {
    			setDirectChildrenInternal();
    		}
    		return mAllDirectMembers;
    	}
		
		// Direct members are loaded lazily, once per object.
		if (mAllDirectMembers == null) {
			setDirectChildrenInternal();
		}
    	
		// Take all direct children...
		IPersistenceCollection mAllChildren = (IPersistenceCollection)mAllDirectMembers.clone();
		
		// ... and remove all the members that have already been processed
		Iterator iter = alreadyProcessedMembers.iterator();
		Object o;
		
		while (iter.hasNext()) {
			o = iter.next();

			// Removing IDs already seen keeps each principal expanded only once across the
			// recursion.
			if (mAllChildren.contains(o)) {
	    		mAllChildren.remove(o);
	    	}
		}
		
		// Add the children to be processed to the list of already processed entries.
		Iterator iter1 = mAllChildren.iterator();
		
		// IDs are marked visited before recursing, so a child that lists this group again skips
		// it.
		while (iter1.hasNext()) {
			alreadyProcessedMembers.add(iter1.next());
		}
		
		// Iterate over each children or over the remaining members...
		Iterator tempMembers = null;
		// Only the member attribute is requested when reading children, which keeps the bulk read
		// small.
		AttributeList pa = new AttributeList(false);
		pa.addAttribute("com.sap.security.core.usermanagement.relation", 
						"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
		String memberID;
		
		// A bulk read is tried first; if any ID cannot be read the whole batch fails and the
		// per-principal loop below takes over.
		try {
			// Try to preload members
			IPrincipal[] dummy = ((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipals(
					(String[])mAllChildren.toArray(new String[mAllChildren.size()]), pa);
			
			for (int i = 0; i < dummy.length; i++) {
				// Add childs childs...
				tempMembers = ((Principal)dummy[i]).getMembers(getChildMembers, alreadyProcessedMembers, false);
			
				while (tempMembers.hasNext()) {
					// ... but check for existence in the full list
					memberID = (String)tempMembers.next();
					
					if (!mAllChildren.contains(memberID)) {
						mAllChildren.add(memberID);
					}
				}
			}
			
			return mAllChildren;
			
		} catch(UMException umex) {
			// usernames of one or more users do not exist.
			if (mTrace.beDebug()) {
				mTrace.debugT("getMembersInternal", umex);
			}
		} 
		
		IPrincipal dummy;

		// The loop runs over a copy because mAllChildren grows while it is iterated.
		IPersistenceCollection toRead = (IPersistenceCollection)mAllChildren.clone();

		// Preloading failed, so the principals are read one by one and failures of
		// single principals are skipped.

		iter = toRead.iterator();

		while (iter.hasNext()) {

			try {
				dummy = ((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipal((String)iter.next(), pa);

				tempMembers = ((Principal)dummy).getMembers(getChildMembers, alreadyProcessedMembers, false);

				while (tempMembers.hasNext()) {
					memberID = (String)tempMembers.next();

					if (!mAllChildren.contains(memberID)) {
						mAllChildren.add(memberID);
					}
				}

			} catch(Exception ex) {
				// principal could not be read
				if (mTrace.beDebug()) {
					mTrace.debugT("getMembersInternal", ex);
				}
			}
		} // while

		return mAllChildren;
		
	}

	/**
	 * Retrieves and sets the direct children of current principal.
	 */
	protected void setDirectChildrenInternal() {

		// A principal created without an existence check is loaded from the store first; init
		// throws if it does not exist.
		if (mExistenceNotChecked) {
			init(mPrincipalDatabag.getUniqueID()); // this will nullify the mExistenceNotChecked
		}
		
		IPersistenceCollection result = null;

		// The groups EVERYONE and AUTHENTICATED_USERS are resolved by searching all users.
		if ("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE".equals(mPrincipalDatabag.getUniqueID())) {
			try {
				SearchCriteria sc = new SearchCriteria("USER");
				sc.addLikeElement("com.sap.security.core.usermanagement", "uniquename", "*", false);

				result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
			} catch (NOPcdRoleException nprex) {
				// Search failures become unchecked exceptions because callers such as getMembers
				// declare none.
				throw new NoSuchPCDRoleException(nprex);
			} catch (UMException ex) {
				throw new UMRuntimeException(ex);
			}
			
		} else {
			// AUTHENTICATED_USERS is all users minus the guest users.
			if ("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS".equals(mPrincipalDatabag.getUniqueID())) {
				try {
					SearchCriteria sc = new SearchCriteria("USER");
					sc.addLikeElement("com.sap.security.core.usermanagement", "uniquename", "*", false);

					result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);

					// Exclude guests.
					Collection guestList = getGuestList();

					if (guestList != null) {
						result.removeAll(guestList);
					}

				} catch (NOPcdRoleException nprex) {
					throw new NoSuchPCDRoleException(nprex);
				} catch (UMException ex) {
					throw new UMRuntimeException(ex);
				}
			}
		}

		// Any other principal reads its members from the stored member attribute.
		if (result == null) {

			result = getPrincipalDatabagValues("com.sap.security.core.usermanagement.relation", 
											   "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
		}
	
		if (result != null) {
			
			IPersistenceCollection directChildGroups = new PersistenceCollection();
			IPersistenceCollection directChildUsers = new PersistenceCollection();

			Iterator iter = result.iterator();
			String key;

			while (iter.hasNext()) {
				key = (String)iter.next();

	    		if (key.startsWith("GRUP")) {
	        		directChildGroups.add(key);
	        	} else {
	        		if (key.startsWith("USER")) {
	        			directChildUsers.add(key);
	        		}
	        	}
			}

	    	mDirectChildGroups = directChildGroups;
	    	mDirectChildUsers = directChildUsers;
	    	mAllDirectMembers =	result;
		} else {
			// Initialize even if no member. Otherwise the member attribute will be loaded from the datasource
			// whenever getMembers is called.
	    	mDirectChildGroups = new PersistenceCollection();
	    	mDirectChildUsers = new PersistenceCollection();
	   		mAllDirectMembers =	new PersistenceCollection();
		}
    }
	
	 /**
     * Retrieves the GUEST List to filter it out.
     * 
     * @return collection containing Guest User list
     */
    protected Collection getGuestList() {
    	// Filter all Guests
    	Collection col = null;
    	
    	try{
    		AnonymousUser anonym = AnonymousUser.getInstance();
    		if(anonym != null){
    			col = anonym.getGuestUserUniqueIds();
    		}
    	}catch (UMException umex) {
    		mTrace.infoT("getGuestList", "Can't receive Guest List from AnonymousUserFactory.", umex);
    	}
    	
    	return col;
    }
	// ----------  Internal methods ------------------------------------------------------------

	/**
	 * Constructs a new Principal.
	 * @param objectTypeIdentifier type identifier of the new principal
	 */
	public Principal(final String objectTypeIdentifier) {
		
        if (mTrace.bePath()) {
            mTrace.entering("constructor", new Object[] { objectTypeIdentifier });
        }

		// Prohibit the construction of objects of type UACC, COMP, GRUP, ROLE, TEAM and USER.
		
        String errorMessage;
        errorMessage = null;

		if (objectTypeIdentifier.equalsIgnoreCase("UACC")) {
			errorMessage = "Object type MUST NOT be UACC!";
		}
		if (objectTypeIdentifier.equalsIgnoreCase("COMP")) {
			errorMessage = "Object type MUST NOT be COMP!";
		}
		if (objectTypeIdentifier.equalsIgnoreCase("GRUP")) {
			errorMessage = "Object type MUST NOT be GRUP!";
		}
		if (objectTypeIdentifier.equalsIgnoreCase("ROLE")) {
			errorMessage = "Object type MUST NOT be ROLE!";
		}
		if (objectTypeIdentifier.equalsIgnoreCase("TEAM")) {
			errorMessage = "Object type MUST NOT be TEAM!";
		}
		if (objectTypeIdentifier.equalsIgnoreCase("USER")) {
			errorMessage = "Object type MUST NOT be USER!";
		}
		
		if (errorMessage != null) {
			throw new UMRuntimeException(errorMessage);
		} else {
			
			// No unique ID yet; commit treats the null ID as a new object and obtains the ID from
			// the store.
			PrincipalDatabagMaint newPrincipal = new PrincipalDatabagMaint(null);
			newPrincipal.setAttributeValues(
					"com.sap.security.core.usermanagement",
					"PRINCIPAL_TYPE_ATTRIBUTE",
					convertToVector(objectTypeIdentifier)
			);
			
			super.mPrincipalDatabag = newPrincipal;
			super.mPrepared = true;
		}		
		
		if (mTrace.bePath()) {
			mTrace.exiting("constructor");
		}
	}

	// -------------------------------------------------------------------
	// Methods of IPrincipalMaint.
	// -------------------------------------------------------------------

	/**
	 * <b>internal</b> method commit.
	 * <br>Commits changes to UME.
	 */
	public void commit() throws UMException
	{
		if (mPrepared == false) {

			String errorMessage = "Maint method commit cannot be used "
					+ "because the principal is not mutable!";
			throw new UMException(errorMessage);
		}
		
		// Reject any attempt to save principals whose namespaces, attributes or values have leading or trailing spaces.
		if (mPrincipalDatabag.containsIllegalData()) {
			throw new UMException("Namespaces, attributes and values must not contain leading or trailing spaces.");
		}

		// Run the persistence layer's data manipulations in a distributed transaction
		final IPrincipalDatabagFactory mFactory = 
			PrincipalDatabagFactory.getInstance();
		boolean isNewObject = mPrincipalDatabag.getUniqueID() == null;
		
		IDistributedTransaction dTrans = null;

		try {
			// Note: UMExceptions are allowed to drill through this try-finally (caught and re-thrown indirectly). 
			// If anything goes wrong on the commit, we must make sure that we roll back any changes made to the data stores.
			dTrans = mFactory.createDistributedTransaction();
			if (isNewObject) {
				// The data bag returned by create carries the unique ID assigned by the store.
				mPrincipalDatabag = mFactory.createPrincipalDatabag(dTrans, ((IPrincipalDatabagMaint)mPrincipalDatabag));
			} else {
				mFactory.updatePrincipalDatabag(((IPrincipalDatabagMaint)mPrincipalDatabag), dTrans);
			}

			// commit this distributed transaction
			dTrans.commit();

			// Because we need the result of the persistence layer's transactions to get a valid unique identifier, 
			// we can't make this change until after the commit has succeeded.
			String uniqueID = mPrincipalDatabag.getUniqueID();
			IInternalPrincipalDatabagMaint clearUpdateDatabag = new PrincipalDatabagMaint(uniqueID);
			clearUpdateDatabag.assimilatePrincipalDatabag((IInternalPrincipalDatabag)mPrincipalDatabag);
			
			if (!isNewObject) {
				// For updates, values held in the maintenance data bag are merged into the new
				// copy as well.
				clearUpdateDatabag.mergePrincipalDatabag((IInternalPrincipalDatabagMaint)mPrincipalDatabag);
			}

			// this becomes a read-only, from-the-data-store representation
			mPrincipalDatabag = clearUpdateDatabag;
		} catch (DuplicateKeyException dkex) {
			// A duplicate key on create means the generated ID clashed; on update it means a
			// unique attribute value is already used.
			if (isNewObject) {
				throw new PrincipalAlreadyExistsException(dkex, "Error in guid generation for IPrincipal object.");
			} else {
				throw new AttributeValueAlreadyExistsException(dkex);
			}
		} catch (CrossTenantAccessDeniedException ctadeex) {
			throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
		} finally {
			// Rollback runs in every case, also after a successful commit; the transaction must
			// therefore allow rollback after commit.
			if (dTrans != null) {
				dTrans.rollback();
			}
		}
	}
    
    /**
     * Checks that the principal is mutable.
     */
    public void save() throws UMException 
    {
        
		if (mPrepared == false) {
			String errorMessage = "Maint method save cannot be used "
					+ "because the principal is not mutable!";
			throw new UMRuntimeException(errorMessage);
		}

    }

	/**
	 * Initialize principal.
	 * 
	 * @param uniqueID
	 *            principal uniqueID
	 */
	protected void init(String uniqueID)
	{

		// An empty attribute list is used when none was given, so the read does not get null.
		if (mAttributeList == null) {
			mAttributeList = new AttributeList(false);
		}
		
		try {
			mPrincipalDatabag = PrincipalDatabagFactory.getInstance().getPrincipalDatabag(uniqueID, mAttributeList, true);

		} catch (PersistenceException ex) {
			throw new UMRuntimeException(ex);
		}

		if (mPrincipalDatabag == null) {
			throw new UMRuntimeException(new StringBuffer().append("Principal ").append(uniqueID).append(" doesn't exist!").toString());
		}
		
		// Cleared only after a successful read, so a failed init is retried on the next call.
		mExistenceNotChecked = false;
	}

}
