package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IGroup;
import com.sap.security.api.NoSuchPCDRoleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.mt.CrossTenantAssignmentDeniedException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.NOPcdRoleException;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.CompanyGroups;
import com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractPrincipalSet extends Principal {
	/**
	 * the version string of the class, also used as trace location.
	 */
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/AbstractPrincipalSet.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)"; //$NON-NLS-1$
	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

	/**
	 * Constructor to create an <code>IPrincipalSet</code> object identified by
	 * unique id <code>pUniqueId</code>. The existence of the principal is
	 * checked.
	 * 
	 * @param pUniqueId
	 *            the unique id of the principal set.
	 */
	public AbstractPrincipalSet(String pUniqueId) {
		this(pUniqueId, true);
	}

	/**
	 * Constructor to create an <code>IPrincipalSet</code> object identified by
	 * unique id <code>pUniqueId</code>. The <code>AttributeList</code>
	 * <code>pOptionalAttributes</code> may also be null. The existence of the
	 * principal is checked.
	 * 
	 * @param pUniqueId
	 *            the unique id of the principal set.
	 * @param pOptionalAttributes
	 *            optional attributes that will be retrieved in this creation
	 *            process. If this parameter is present there will be no
	 *            additional request after creation to get any attribute.
	 */
	public AbstractPrincipalSet(String pUniqueId, AttributeList pOptionalAttributes) {
		this(pUniqueId, true, pOptionalAttributes);
	}

	/**
	 * Constructor to create an <code>IPrincipalSet</code> object identified by
	 * given unique id. The <code>pCheckForExistence</code> parameter determines
	 * if the existence of the principal should be checked or not.
	 * 
	 * @param pUniqueId the unique id of the principal set that shall be created.
	 * @param pCheckForExistence if set to false the existence is not checked.
	 * */
	public AbstractPrincipalSet(String pUniqueId, boolean pCheckForExistence) {
		super(pUniqueId, pCheckForExistence, null);
	}

	/**
	 * Constructor to create an <code>IPrincipalSet</code> object identified by
	 * unique id <code>pUniqueId</code>. The <code>pCheckForExistence</code>
	 * parameter determines if the existence of the principal should be checked
	 * or not. The <code>AttributeList</code> <code>pOptionalAttributes</code>
	 * may also be null.
	 * 
	 * @param pUniqueId
	 *            the unique id of the principal set.
	 * @param pOptionalAttributes
	 *            optional attributes that will be retrieved in this creation
	 *            process. If this parameter is present there will be no
	 *            additional request after creation to get any attribute.
	 */
	public AbstractPrincipalSet(String pUniqueId, boolean pCheckForExistence,
			AttributeList pOptionalAttributes) {
		super(pUniqueId, pCheckForExistence, pOptionalAttributes);

	}

	public AbstractPrincipalSet() {
		super();
	}

	/**
	 * Constructor for the same package users, which are using the new API.
	 * 
	 * @param pPrincipalDatabag
	 */
	public AbstractPrincipalSet(IPrincipalDatabag pPrincipalDatabag) {
		super(pPrincipalDatabag);
	}

	/**
	 * Constructor for internal purposes: do not use this! This constructor
	 * should only be used by the PrincipalFactory.
	 * 
	 * @param pPrincipalDatabag
	 */
	public AbstractPrincipalSet(IPrincipalDatabagMaint pPrincipalDatabag) {

		super(pPrincipalDatabag);
	}

	/**
	 * Override of same method in Principal.
	 */
	protected synchronized void init(String pUniqueId) {
		// A missing attribute list is filled by the prefix of the unique id: "ROLE..." gets the
		// role defaults, any other id the group defaults.
		if (this.mAttributeList == null) {
			if (pUniqueId.startsWith("ROLE")) { //$NON-NLS-1$
				this.mAttributeList = Role.ROLE_DEFAULT_ATTRIBUTES;
			} else {
				this.mAttributeList = Group.GROUP_DEFAULT_ATTRIBUTES;
			}
		}

		try {
			// The existence check is forced here, so a successful init always leaves the existence
			// flag false; a missing set raises instead of leaving a null databag.
			mPrincipalDatabag = PrincipalDatabagFactory.getInstance()
					.getPrincipalDatabag(pUniqueId, mAttributeList,
							true /*pForceToCheckForExistence*/);
		} catch (NOPcdRoleException nprex) {
			throw new NoSuchPCDRoleException(nprex);
		} catch (PersistenceException ex) {
			throw new UMRuntimeException(ex);
		}

		if (mPrincipalDatabag == null) {
			throw new UMRuntimeException("Principal set " + pUniqueId //$NON-NLS-1$
					+ " doesn't exist!"); //$NON-NLS-1$

		} else {
			mExistenceNotChecked = false;
		}

	}

	public abstract void commit() throws UMException;

	public abstract void save() throws UMException;

	/**
	 * Returns an <code>Iterator</code> over all <code>IUser</code>.
	 * 
	 * @return an <code>Iterator</code> over all direct and sub-direct
	 *         subordinate users as String.
	 */
	public Iterator getUserMembers(boolean pWithSubdirectUsers) {
		// The everyone group has no stored members; all user ids are listed instead. On any
		// failure this falls through to the ordinary member lookup below.
		if ("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"
				.equals(getUniqueID())) {
			try {
				return new PrincipalIteratorImpl(PrincipalDatabagFactory
						.getInstance().getAllPrincipalDatabagIDs("USER"),
						 PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED); 
			} catch (Exception e) {
				if (mTrace.beDebug()) {
					mTrace.debugT(
							"getUserMembers", e); //$NON-NLS-1$
				}
			}
		}
		return getUserMembers(pWithSubdirectUsers, true);
	}

	/**
	 * internal method needed for validation.
	 */
	protected void isAllowedTenantCombination(String pUniqueIdOfMember,
			String pUniqueIdOfParent, String pTenantOfMember,
			String pTenantOfParentPrincipal) throws UMException {
		if (pTenantOfMember != null) {
			if (pTenantOfParentPrincipal == null) {
				// Cross-tenant assignment: A <- B
				throw new CrossTenantAssignmentDeniedException(
						"Adding principal \"" + pUniqueIdOfMember + "\" of tenant \"" + pTenantOfMember 
								+ "\" to global principal \"" + pUniqueIdOfParent + "\" is not allowed");
			} else if (!pTenantOfMember.equalsIgnoreCase(pTenantOfParentPrincipal)) {
				// Cross-tenant assignment: A1 <- A2
				throw new CrossTenantAssignmentDeniedException(
						"Adding principal \"" + pUniqueIdOfMember + "\" to principal \"" + pUniqueIdOfParent 
								+ "\" is not allowed, because member belongs to tenant \"" 
								+ pTenantOfMember + "\" and this principal belongs to tenant \"" 
								+ pTenantOfParentPrincipal + "\"");
			}
		} else {
			if (pTenantOfParentPrincipal != null) {
				// Cross-tenant assignment: G <- A
				throw new CrossTenantAssignmentDeniedException(
						"Adding global principal \"" + pUniqueIdOfMember + "\" to principal \"" 
								+ pUniqueIdOfParent + "\" is not allowed, because this principal belongs to tenant \""
								+ pTenantOfParentPrincipal + "\"");
			}
		}
	}
	
	/**
	 * Returns an <code>Iterator</code> over all <code>IUser</code>.
	 * 
	 * @return an <code>Iterator</code> over all direct and sub-direct
	 *         subordinate users as String if pWithSubdirectUsers = true and
	 *         only direct subordinate users if pWithSubdirectUsers = false
	 * @param pWithSubdirectUsers
	 * @param pCheckForExistence
	 *            if set to true only existing IUser will be included in the
	 *            Iterator.
	 */
	public Iterator getUserMembers(boolean pWithSubdirectUsers,
			boolean pCheckForExistence) {
		try {
			PrincipalFactory pf = (PrincipalFactory) UMFactory
					.getPrincipalFactory();
			String[] idparts = pf
					.getPrincipalIdParts(mPrincipalDatabag
							.getUniqueID());
			// Company groups keep no stored member list; their users are found by a search on the
			// company attribute of the user.
			if (CompanyGroups.isCompanyGroupDatasource(idparts[1])) {
				try {
					SearchCriteria sc = new SearchCriteria("USER"); //$NON-NLS-1$
					// The guest users company matches users whose company attribute is the empty
					// string, every other company group matches users whose company equals the
					// third id part.
					if (!idparts[2].equals("GUEST_USERS_COMPANY")) //$NON-NLS-1$
						sc
								.addEqualsElement(
										"com.sap.security.core.usermanagement", "company", idparts[2], true); //$NON-NLS-1$ //$NON-NLS-2$
					else
						sc
								.addEqualsElement(
										"com.sap.security.core.usermanagement", "company", "", true); //$NON-NLS-1$ //$NON-NLS-2$

					if (pCheckForExistence) {
						PrincipalIteratorImpl iter = new PrincipalIteratorImpl(
								PrincipalDatabagFactory.getInstance()
										.searchPrincipalDatabags(sc),
								PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);
						return iter;
					} else {
						PrincipalIteratorImpl iter = new PrincipalIteratorImpl(
								PrincipalDatabagFactory.getInstance()
										.searchPrincipalDatabags(sc),
								PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
						return iter;
					}
				} catch (NOPcdRoleException nprex) {
					throw new NoSuchPCDRoleException(nprex);
				} catch (PersistenceException ex) {
					throw new UMRuntimeException(ex);
				}
			}
		} catch (UMException umex) {
			if (mTrace.beError()) {
				mTrace.errorT(
						"getUserMembers", //$NON-NLS-1$
						"The unique id of this PrincipalSet is not valid: " //$NON-NLS-1$ 
								+ mPrincipalDatabag.getUniqueID(), umex);
			}
		}

		IPersistenceCollection processedGroups = new PersistenceCollection();
		if (pCheckForExistence) {
			PrincipalIteratorImpl iter = new PrincipalIteratorImpl(
					getUserMembersInternal(pWithSubdirectUsers,
							processedGroups),
					PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);
			return iter;
		} else {
			PrincipalIteratorImpl iter = new PrincipalIteratorImpl(
					getUserMembersInternal(pWithSubdirectUsers,
							processedGroups),
					PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
			return iter;
		}
	}

	/**
	 * Internal method for fetching user subgroups. It closes recursions.
	 */
	private Iterator getUserMembers(boolean pWithSubdirectUsers,
			IPersistenceCollection pProcessedGroups) {
		// The clone is iterated so the caller can walk it while the recursion keeps adding to the
		// original collection.
		return ((IPersistenceCollection) getUserMembersInternal(
				pWithSubdirectUsers, pProcessedGroups).clone()).iterator();
	}

	/**
	 * Returns the values of one attribute. For the member relation attribute
	 * the unique ids of the direct members are returned.
	 * 
	 * @param pNamespace
	 *            the namespace of the attribute
	 * @param pAttributeName
	 *            name of the attribute
	 */
	public String[] getAttribute(String pNamespace, String pAttributeName) {
		// The member relation attribute is answered from the live membership, so buffered adds and
		// removes are visible before a commit.
		if (("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE".equals(pAttributeName))
				&& ("com.sap.security.core.usermanagement.relation"
						.equals(pNamespace))) {
			IPersistenceCollection directMembers = new PersistenceCollection();
			try {
				Iterator iter = getMembers(false);
				while (iter.hasNext()) {
					directMembers.add(iter.next());
				}
			} catch (Exception e) {
				if (mTrace.beInfo()) {
					mTrace.infoT("getAttribute", e); //$NON-NLS-1$
				}
			}
			return (String[]) directMembers.toArray(new String[directMembers
					.size()]);
		}
		return super.getAttribute(pNamespace, pAttributeName);
	}

	/**
	 * Returns an <code>Iterator</code> over all <code>Group</code>.
	 * 
	 * @return an <code>Iterator</code> over all direct and sub-direct
	 *         subordinate groups as String.
	 */
	public Iterator getGroupMembers(boolean pWithSubdirectGroups) {
		return getGroupMembers(pWithSubdirectGroups, true);
	}

	/**
	 * Returns an <code>Iterator</code> over all <code>Group</code>.
	 * 
	 * @return an <code>Iterator</code> over all direct and sub-direct
	 *         subordinate groups as String if pWithSubdirectGroups = true and
	 *         only direct subordinate groups if pWithSubdirectGroups = false
	 * @param pWithSubdirectGroups
	 * @param pCheckForExistence
	 *            if set to true only existing IGroup will be included in the
	 *            Iterator.
	 */
	public Iterator getGroupMembers(boolean pWithSubdirectGroups,
			boolean pCheckForExistence) {
		// The everyone and authenticated users groups contain only users, so their group members
		// are always empty.
		if ("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"
				.equals(mPrincipalDatabag.getUniqueID())) {
			return new PrincipalIteratorImpl(
					new PersistenceCollection(),
					PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
		}

		if ("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS"
				.equals(mPrincipalDatabag.getUniqueID())) {
			return new PrincipalIteratorImpl(
					new PersistenceCollection(),
					PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
		}

		IPersistenceCollection processedGroups = new PersistenceCollection();
		if (pCheckForExistence) {
			return new PrincipalIteratorImpl(
					getGroupMembersInternal(pWithSubdirectGroups,
							processedGroups),
					PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);
		} else {
			return new PrincipalIteratorImpl(
					getGroupMembersInternal(pWithSubdirectGroups,
							processedGroups),
					PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
		}
	}

	/**
	 * Internal method for fetching group subgroups. It closes recursions.
	 */
	private Iterator getGroupMembers(boolean pWithSubdirectGroups,
			IPersistenceCollection pProcessedGroups) {
		return ((IPersistenceCollection) getGroupMembersInternal(
				pWithSubdirectGroups, pProcessedGroups).clone()).iterator();
	}

	/**
	 * This method determines if the given user pMember is a direct or sub
	 * direct user of this group object.
	 * 
	 * @param pMember
	 *            the user pMember as String object which will be checked if it
	 *            is a member on this object
	 * @param pIsSubMember
	 *            if this parameter is <code>false</code> only direct members
	 *            will be returned
	 * @return <code>true</code> if the given user is member of the group
	 *         <code>false</code> otherwise
	 */
	public boolean isUserMember(String pMember, boolean pIsSubMember) {
		// Every user is a member of the everyone group, whether or not it exists.
		if ("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"
				.equals(mPrincipalDatabag.getUniqueID())) {
			return true;
		}

		// Authenticated users means every user not on the guest list; with no guest list every
		// user counts as a member.
		if ("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS"
				.equals(mPrincipalDatabag.getUniqueID())) {
			boolean found = false;
			Collection guestList = getGuestList();
			if (guestList != null) {
				found = guestList.contains(pMember);
			}
			return !found;
		}
		return isMember(pMember, pIsSubMember);
	}

	/**
	 * This method determines if the given group <code>pMember</code> is a
	 * direct or sub direct group member of this role object.
	 * 
	 * @param pMember
	 *            the group as <code>String</code> object which will be
	 *            checked if it is a member on this object
	 * @param pIsSubMember
	 *            if this parameter is <code>false</code> only direct members
	 *            will be returned
	 * @return <code>true</code> if the given group is member of the role
	 *         <code>false</code> otherwise
	 */
	public boolean isGroupMember(String pMember, boolean pIsSubMember) {
		// These two special groups never have groups as members.
		if ("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"
				.equals(mPrincipalDatabag.getUniqueID())) {
			return false;
		}
		if ("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS"
				.equals(mPrincipalDatabag.getUniqueID())) {
			return false;
		}
		return isMember(pMember, pIsSubMember);
	}

	/**
	 * Collects the direct or all subordinate groups, skipping groups that were
	 * already processed.
	 */
	private IPersistenceCollection getGroupMembersInternal(
			boolean pWithSubdirectGroups,
			IPersistenceCollection pProcessedGroups) {

		// Direct members come straight from the cache, filled on first use; the cached collection
		// itself is returned, not a copy.
		if (!pWithSubdirectGroups) {
			if (mDirectChildGroups == null) {
				setDirectChildrenInternal();
			}
			return mDirectChildGroups;
		}

		if (mDirectChildGroups == null) {
			setDirectChildrenInternal();
		}
		// Work on a clone so the cached direct child groups are never changed by the expansion
		// below.
		IPersistenceCollection mAllChildGroups = (IPersistenceCollection) mDirectChildGroups
				.clone();

		int size = pProcessedGroups.size();
		/*
		 * all handled groups in this recursion level should not be in processed
		 * groups!
		 */
		Iterator iter = pProcessedGroups.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (mAllChildGroups.contains(o))
				mAllChildGroups.remove(o);
		}
		size = mAllChildGroups.size();

		// Claim the remaining children before descending into any of them, so sibling subtrees
		// skip them too; reordering this after the loop would let siblings expand the same groups
		// again.
		Iterator childGroupIter = mAllChildGroups.iterator();
		while (childGroupIter.hasNext()) {
			pProcessedGroups.add(childGroupIter.next());
		}

		Iterator tempGroups = null;

		try {
			IGroup[] readonlyGroups = ((GroupFactory) UMFactory
					.getGroupFactory()).getReadonlyGroups((String[]) mAllChildGroups
					.toArray(new String[mAllChildGroups.size()]));
			for (int i = 0; i < readonlyGroups.length; i++) {

				// Passing the shared processed set makes the child skip groups seen here; the
				// child returns a clone, so its cached result is not shared with this list.
				tempGroups = ((AbstractPrincipalSet) readonlyGroups[i])
						.getGroupMembers(pWithSubdirectGroups, pProcessedGroups);

				// Merge without duplicates; the result keeps insertion order of the direct
				// children first, then what each child added.
				while (tempGroups.hasNext()) {
					String groupID = (String) tempGroups.next();
					if (!mAllChildGroups.contains(groupID)) {
						mAllChildGroups.add(groupID);
					}
				}
			}
		} catch (UMException umex) {
			// On failure the partial result is dropped and the error is thrown as an unchecked
			// exception, since callers return iterators without a throws clause.
			mAllChildGroups = null;
			throw new UMRuntimeException(umex);
		}

		return mAllChildGroups;
	}

	/**
	 * Collects the direct or all subordinate users, skipping groups that were
	 * already processed.
	 */
	private IPersistenceCollection getUserMembersInternal(
			boolean pWithSubdirectUsers,
			IPersistenceCollection pProcessedGroups) {

		if (!pWithSubdirectUsers) {
			if (mDirectChildUsers == null) {
				setDirectChildrenInternal();
			}
			return mDirectChildUsers;
		}

		if (mDirectChildUsers == null) {
			setDirectChildrenInternal();
		}
		// Both clones keep the cached direct users and groups of this instance unchanged while the
		// full set is built.
		IPersistenceCollection mAllChildUsers = (IPersistenceCollection) mDirectChildUsers
				.clone();

		// Sub-groups are walked only to gather their users; they are recorded in the shared
		// processed set but never returned here.
		IPersistenceCollection mAllChildGroups = (IPersistenceCollection) mDirectChildGroups
				.clone();

		int size = pProcessedGroups.size();
		/*
		 * all handled groups in this recursion level should not be in processed
		 * groups!
		 */
		Iterator iter = pProcessedGroups.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (mAllChildGroups.contains(o))
				mAllChildGroups.remove(o);
		}
		size = mAllChildGroups.size();

		Iterator childGroupIter = mAllChildGroups.iterator();
		while (childGroupIter.hasNext()) {
			pProcessedGroups.add(childGroupIter.next());
		}

		Iterator tempUsers = null;

		try {
			IGroup[] readonlyGroups = ((GroupFactory) UMFactory
					.getGroupFactory()).getReadonlyGroups((String[]) mAllChildGroups
					.toArray(new String[mAllChildGroups.size()]));
			for (int i = 0; i < readonlyGroups.length; i++) {
				// Each child gets the shared processed set, so a user reached through two groups
				// is collected once because of the contains check below.
				tempUsers = ((AbstractPrincipalSet) readonlyGroups[i])
						.getUserMembers(pWithSubdirectUsers, pProcessedGroups);
				while (tempUsers.hasNext()) {
					String userID = (String) tempUsers.next();
					if (!mAllChildUsers.contains(userID)) {
						mAllChildUsers.add(userID);
					}
				}
			}
		} catch (UMException umex) {
			mAllChildUsers = null;
			throw new UMRuntimeException(umex);
		}

		return mAllChildUsers;
	}

	/**
	 * This method adds the user defined by the given unique id
	 * <code>pNewMember</code> to the set of direct subordinate users.
	 * 
	 * @param pNewMember
	 *            the unique id of the new member object.
	 * @throws UMException
	 */
	public boolean addUserMember(String pNewMember) throws UMException {
		// A null id is rejected before checkMember, which would otherwise fail on it while
		// splitting.
		if (pNewMember == null) {
			throw new UMException(
					"Cannot add member which has unique id null."); //$NON-NLS-1$
		}
		// The SAP* superuser id is refused as a member of any group or role.
		if (pNewMember.equals("USER.SUPERUSER_DATASOURCE.SAPASTERISK")){ //$NON-NLS-1$
			throw new UMException(
				"SAP* cannot be added to groups and roles."); //$NON-NLS-1$

		}
		// The type rule is checked before the member attribute is changed, so a refused member
		// leaves this set untouched.
		checkMember(pNewMember);
		addAttributeValues(
				"com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", pNewMember); //$NON-NLS-1$ //$NON-NLS-2$

		// update buffer
		if (mDirectChildUsers != null
				&& !mDirectChildUsers.contains(pNewMember)) {
			mDirectChildUsers.add(pNewMember);
		}
		if (mAllDirectMembers != null
				&& !mAllDirectMembers.contains(pNewMember)) {
			mAllDirectMembers.add(pNewMember);
		}
		return true;
	}
	
	/**
	 * Checks with the principal metadata whether the type of this principal
	 * set may be a parent of the given member.
	 */
	private void checkMember(String pNewMember) throws UMException {
		// The first id part is the principal type; the metadata lists which types may directly
		// contain that type.
		String[] idParts = DataSourceBaseImplementation.staticSplitPrincipalDatabagID(pNewMember);
		
		IPersistenceCollection parentTypesOfMember = PrincipalMetaDataManager.getInstance().getDirectParentTypes(idParts[0]);
		
		String uniqueID = this.getUniqueID(); 
		String thisType = null;
		// A set not yet persisted has no unique id, so its type is read from the principal type
		// attribute, which must then hold exactly one value.
		if (uniqueID != null) {
			String[] thisIdParts = mPrincipalDatabag.getIDParts();
			thisType = thisIdParts[0];	
		} else {
			// not yet persisted: take the type from the principal type attribute
			IPersistenceCollection type = mPrincipalDatabag.getValues("com.sap.security.core.usermanagement", "PRINCIPAL_TYPE_ATTRIBUTE");
			thisType = (String) type.getOnlyElement();			
		}
		
		if (!parentTypesOfMember.contains(thisType)) {
			if (uniqueID != null) {
				throw new UMException("Assigning \"" + pNewMember + "\" to IPrincipalSet \"" + uniqueID + "\" is not possible because of UME metadata definition.");				
			} else {
				throw new UMException("Assigning \"" + pNewMember + "\" to new IPrincipalSet of type \"" + thisType + "\" is not possible because of UME metadata definition.");				
			}
		}
	}

	/**
	 * This method adds the group defined by the given unique id
	 * <code>pNewMember</code> to the set of direct subordinate groups.
	 * 
	 * @param pNewMember
	 *            the unique id of the new member object.
	 * @throws UMException
	 */
	public boolean addGroupMember(String pNewMember) throws UMException {
		checkMember(pNewMember);

		addAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", pNewMember); //$NON-NLS-1$ //$NON-NLS-2$
		// update buffer
		if (mDirectChildGroups != null
				&& !mDirectChildGroups.contains(pNewMember)) {
			mDirectChildGroups.add(pNewMember);
		}
		if (mAllDirectMembers != null
				&& !mAllDirectMembers.contains(pNewMember)) {
			mAllDirectMembers.add(pNewMember);
		}
		return true;
	}

	/**
	 * This method can be used to force a refresh of the instance. This means
	 * that all attributes and all members are loaded again from the underlying
	 * datasource. This even includes that the instance has to be updated since
	 * other persistent instances referencing the same persistence could have
	 * been deleted. In this case the <code>IPrincipal</code> would let all
	 * instance methods throw a <code>UMRuntimeException</code> that says that
	 * the underlying persistency does no more exist after refresh has been
	 * called.
	 */
	public synchronized void refresh() throws UMException {
		// The id is saved first because the databag holding it is cleared next.
		String uniqueID = mPrincipalDatabag.getUniqueID();
		// All cached data and member lists are cleared so the next read reloads them from the
		// datasource.
		mPrincipalDatabag = null;
		mCreationDate = null;
		mModifyDate = null;
		mDirectChildGroups = null;
		mDirectChildUsers = null;
		mAllDirectMembers = null;

		// A set whose existence was checked is reloaded with the check again, so a deleted set
		// fails here; an unchecked one gets a fresh databag without any check.
		if (!mExistenceNotChecked) {
			init(uniqueID);
		} else {
			mPrincipalDatabag = new PrincipalDatabag(uniqueID);
		}
	}

	/**
	 * This method removes the user defined by the given unique id
	 * <code>pOldMember</code> from the set of direct subordinate users.
	 * 
	 * @param pOldMember
	 *            the unique id of the old member object.
	 * @throws UMException
	 */
	public boolean removeUserMember(String pOldMember) throws UMException {
		removeAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", pOldMember); //$NON-NLS-1$ //$NON-NLS-2$
		// update buffer
		if (mDirectChildUsers != null && mDirectChildUsers.contains(pOldMember)) {
			mDirectChildUsers.remove(pOldMember);
		}
		if (mAllDirectMembers != null
				&& mAllDirectMembers.contains(pOldMember)) {
			mAllDirectMembers.remove(pOldMember);
		}
		return true;
	}

	/**
	 * This method removes the group defined by the given unique id
	 * <code>pOldMember</code> from the set of direct subordinate groups.
	 * 
	 * @param pOldMember
	 *            the unique id of the old member object.
	 * @throws UMException
	 */
	public boolean removeGroupMember(String pOldMember) throws UMException {
		removeAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", pOldMember); //$NON-NLS-1$ //$NON-NLS-2$	
		// update buffer
		if (mDirectChildGroups != null
				&& mDirectChildGroups.contains(pOldMember)) {
			mDirectChildGroups.remove(pOldMember);
		}
		if (mAllDirectMembers != null
				&& mAllDirectMembers.contains(pOldMember)) {
			mAllDirectMembers.remove(pOldMember);
		}
		return true;
	}

	/**
	 * Returns an <code>Iterator</code> over all members.
	 * 
	 * @return an <code>Iterator</code> over all direct and sub-direct
	 *         subordinate members as String if pWithSubdirectUsers = true and
	 *         only direct subordinate members if pWithSubdirectUsers = false
	 */
	public Iterator getMembers(boolean pWithSubdirectUsers) {
		// Same everyone shortcut as in getUserMembers: all user ids, and on failure the normal
		// lookup.
		if ("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"
				.equals(getUniqueID())) {
			try {
				return new PrincipalIteratorImpl(PrincipalDatabagFactory
						.getInstance().getAllPrincipalDatabagIDs("USER"),
						 PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);
			} catch (Exception e) {
				if (mTrace.beDebug()) {
					mTrace.debugT(
							"getUserMembers", e); //$NON-NLS-1$
				}
			}
		}
		return getMembers(pWithSubdirectUsers, true);
	}

	/**
	 * Returns an <code>Iterator</code> over all members.
	 * 
	 * @return an <code>Iterator</code> over all direct and sub-direct
	 *         subordinate members as String if pWithSubdirectPrincipals = true
	 *         and only direct subordinate members if
	 *         pWithSubdirectPrincipals = false
	 */
	public Iterator getMembers(boolean pWithSubdirectPrincipals,
			boolean pCheckForExistence) {
		// The two special groups hold only users, so their members are their user members; note
		// that pCheckForExistence is not passed on here.
		if ("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"
				.equals(mPrincipalDatabag.getUniqueID())) {
			return getUserMembers(pWithSubdirectPrincipals);
		}

		if ("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS"
				.equals(mPrincipalDatabag.getUniqueID())) {
			return getUserMembers(pWithSubdirectPrincipals);
		}

		IPersistenceCollection processedMembers = new PersistenceCollection();
		if (pCheckForExistence) {
			PrincipalIteratorImpl iter = new PrincipalIteratorImpl(
					getMembersInternal(pWithSubdirectPrincipals,
							processedMembers),
					PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);
			return iter;
		} else {
			PrincipalIteratorImpl iter = new PrincipalIteratorImpl(
					getMembersInternal(pWithSubdirectPrincipals,
							processedMembers),
					PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
			return iter;
		}
	}

	/**
	 * This method adds the principal defined by the given unique id
	 * <code>pNewMember</code> to the set of direct subordinate members.
	 * 
	 * @param pNewMember
	 *            the unique id of the new member object.
	 * @throws UMException
	 */
	public boolean addMember(String pNewMember) throws UMException {
		// Users and groups go to their own methods so the matching typed cache stays in step;
		// other types only update the list of all direct members.
		if (pNewMember.startsWith("USER")) {
			return addUserMember(pNewMember);
		}
		if (pNewMember.startsWith("GRUP")) {
			return addGroupMember(pNewMember);
		}

		// Other member types are checked against the metadata in the same way before the attribute
		// changes.
		checkMember(pNewMember);
		addAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", pNewMember); //$NON-NLS-1$ //$NON-NLS-2$

		if (mAllDirectMembers != null
				&& !mAllDirectMembers.contains(pNewMember)) {
			mAllDirectMembers.add(pNewMember);
		}
		return true;
	}

	/**
	 * This method removes the principal defined by the given unique id
	 * <code>pOldMember</code> from the set of direct subordinate members.
	 * 
	 * @param pOldMember
	 *            the unique id of the old member object.
	 * @throws UMException
	 */
	public boolean removeMember(String pOldMember) throws UMException {
		// The id prefix decides which typed cache is changed, matching addMember.
		if (pOldMember.startsWith("USER")) {
			return removeUserMember(pOldMember);
		}
		if (pOldMember.startsWith("GRUP")) {
			return removeGroupMember(pOldMember);
		}
		removeAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", pOldMember); //$NON-NLS-1$ //$NON-NLS-2$	

		if (mAllDirectMembers != null
				&& mAllDirectMembers.contains(pOldMember)) {
			mAllDirectMembers.remove(pOldMember);
		}
		return true;
	}
}
