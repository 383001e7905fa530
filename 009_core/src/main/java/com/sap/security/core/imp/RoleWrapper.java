package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IRole;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;

/**
 * A thin wrapper class for a readonly cached IRole, providing the same interface as the IRole interface.
 *
 * Internally, this wrapper uses a WeakReference to the readonly IRole object. If the referenced object
 * has been garbage collected, the role is fetched again from the RoleFactory.
 *
 * Before an attribute is read or written through this wrapper, the permission for that attribute
 * is checked on the underlying role.
 *
 * Two wrappers for the same role are equal if their unique IDs are equal.
 * A role wrapper is never equal to an object that is not an IRole.
 */
public class RoleWrapper extends AbstractWrapper implements IRole {

	static final long serialVersionUID = 3051283264311192474L;
	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/RoleWrapper.java#3 $ from $DateTime: 2011/01/20 14:45:09 $ ($Change: 25777 $)";

	/**
	 * The role's unique ID is captured once at construction; every later lookup, equals and
	 * hashCode go through that ID, not through the role object passed in.
	 */
	public RoleWrapper(IRole role, AttributeList attrList) {
		// The cast to IPrincipal only reaches getUniqueID; a null role throws NullPointerException
		// here, before any field is set.
		super(((IPrincipal)role).getUniqueID(), attrList);

		// use the role object as initial readonly principal
		this.mReadonlyPrincipal = new WeakReference(role);
	}

	/**
	 * Reading parents is checked as a read of the parent relation attribute; the member methods
	 * below check the member relation attribute instead.
	 */
	public Iterator getParents(String[] principalTypeIdentifiers,
										 boolean recursive) {
		// delegate to cached role
		return ((IPrincipal)
				getCachedRole("com.sap.security.core.usermanagement.relation",
						"PRINCIPAL_RELATION_PARENT_ATTRIBUTE",
						true)).getParents(principalTypeIdentifiers, recursive);
	}

	/**
	 * compares the unique ID to ensure that two wrappers referring to the same role are equal
	 */
	public boolean equals(Object another)
	{
		// Any IRole with the same unique ID is equal, including a plain role that is not a
		// wrapper, which keeps a wrapper and its cached role interchangeable as map keys.
		if (! (another instanceof IRole))
			return false;

		IRole u = (IRole) another;
		return mUniqueID.equals(((IPrincipal)u).getUniqueID());
	}

	/**
	 * is based on unique ID to ensure that two wrappers referring to the same role
	 * have identical hash values.
	 */
	public int hashCode()
	{
		// Consistent with equals because both use only mUniqueID; the call throws
		// NullPointerException if the ID is null.
		return mUniqueID.hashCode();
	}


	// from IMembership -------------

	/**
	 * Returns the Iterator of all user members of this role.
	 *
	 * @param getChildMembers   references whether child members are included (if true) or not.
	 *
	 * @return the Iterator of user members.
	 */
	public Iterator getUserMembers(boolean getChildMembers) {
		return getCachedRole("com.sap.security.core.usermanagement.relation",
				"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
				true).getUserMembers(getChildMembers);
	}

	/**
	 * Returns the Iterator of all group members of this role.
	 *
	 * @param getChildMembers   references whether child members are included (if true) or not.
	 *
	 * @return the Iterator of group members.
	 */
	public Iterator getGroupMembers(boolean getChildMembers) {
		return getCachedRole("com.sap.security.core.usermanagement.relation",
				"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
				true).getGroupMembers(getChildMembers);
	}

	/**
	 * Returns if a certain user is member of this role.
	 *
	 * @param  member   identifier of the user
	 * @param  checkChildren true if you also want to check child members
	 *
	 * @return true   if this user is member of this role.
	 */
	public boolean isUserMember(String member, boolean checkChildren) {
		return getCachedRole("com.sap.security.core.usermanagement.relation",
				"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
				true).isUserMember(member, checkChildren);
	}

	/**
	 * Returns if a certain group is member of this role.
	 *
	 * @param  member   identifier of the group
	 * @param  checkChildren true if you also want to check child members
	 *
	 * @return true   if this group is member of this role.
	 */
	public boolean isGroupMember(String member, boolean checkChildren) {
		return getCachedRole("com.sap.security.core.usermanagement.relation",
				"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
				true).isGroupMember(member, checkChildren);
	}

	/**
	 * Adds a user to this role.
	 *
	 * @param newMember identifier of the user to be added
	 */
	public boolean addUserMember(String newMember) throws UMException {
		// Adding or removing members passes false, so the check is for write access on the member
		// relation attribute.
		return getCachedRole("com.sap.security.core.usermanagement.relation",
				"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
				false).addUserMember(newMember);
	}

	/**
	 * Adds a group to this role.
	 *
	 * @param newMember identifier of the group to be added
	 */
	public boolean addGroupMember(String newMember) throws UMException {
		return getCachedRole("com.sap.security.core.usermanagement.relation",
				"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
				false).addGroupMember(newMember);
	}

	/**
	 * Removes a user from this role.
	 *
	 * @param oldMember identifier of the user to be removed
	 */
	public boolean removeUserMember(String oldMember) throws UMException {
		return getCachedRole("com.sap.security.core.usermanagement.relation",
				"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
				false).removeUserMember(oldMember);
	}

	/**
	 * Removes a group from this role.
	 *
	 * @param oldMember identifier of the group to be removed
	 */
	public boolean removeGroupMember(String oldMember) throws UMException {
		return getCachedRole("com.sap.security.core.usermanagement.relation",
				"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
				false).removeGroupMember(oldMember);
	}

	/**
	 * Gets the description for this role.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return getCachedRole("com.sap.security.core.usermanagement",
				"description",
				true).getDescription();
	}

	/**
	 * Sets the description for this role.
	 *
	 * @param description The description
	 */
	public boolean setDescription(String description) throws UMException {
		return getCachedRole("com.sap.security.core.usermanagement",
				"description",
				false).setDescription(description);
	}

	// from IFullPrincipal ----------------

	/**
	 * Gets the unique name of this role
	 *
	 * @return   The unique name
	 */
	public String getUniqueName() {
		return
			getCachedRole("com.sap.security.core.usermanagement",
				"uniquename",
				true).getUniqueName();
	}

	// from IPrincipal ----------------
	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipal#addAttributeValue(java.lang.String, String)
	 */
	public boolean addAttributeValue(String namespace, String name, String value) {
		// Attribute writes are checked against the same namespace and name that are written, so
		// the permission always matches the attribute being changed.
		return ((IPrincipalMaint)getCachedRole(namespace,name,false)).addAttributeValue(namespace, name, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipal#removeAttributeValue(java.lang.String, String)
	 */
	public boolean removeAttributeValue(String namespace, String name, String value) {
		return ((IPrincipalMaint)getCachedRole(namespace,name,false)).removeAttributeValue(namespace, name, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipal#setAttribute(java.lang.String, String, java.lang.String[])
	 */
	public boolean setAttribute(String namespace, String name, String[] values) {
		return ((IPrincipalMaint)getCachedRole(namespace,name,false)).setAttribute(namespace, name, values);
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipal#setBinaryAttribute(java.lang.String, String, byte[])
	 */
	public boolean setBinaryAttribute(String namespace, String name, byte[] value) {
		return ((IPrincipalMaint)getCachedRole(namespace,name,false)).setBinaryAttribute(namespace, name, value);
	}

	/**
	 * Tells whether the underlying role has been modified.
	 */
	public boolean isModified() {
		// No attribute is named, so state queries and transaction calls on the role are never
		// checked for permission.
		return ((IPrincipalMaint)getCachedRole(null,null,true)).isModified();
	}

	/**
	 * Sets a new Displayname.
	 */
	public boolean setDisplayName(String displayName) throws UMException {
		return ((IPrincipalMaint)getCachedRole("com.sap.security.core.usermanagement", "displayname", false)).setDisplayName(displayName);
	}

	/**
	 * Returns a string representation of this role, including the transient data
	 * and the persistent data of the underlying role.
	 *
	 * @return   The String representation
	 */
	public String toString() {
		StringBuffer res = new StringBuffer();

		res.append("Transient data:\n");
		if(null != super.mTransientPrincipalDatabag)
			res.append(super.mTransientPrincipalDatabag.toString());
		else
			res.append("No transient data set.\n");

		res.append("Persistent data:\n");
		IRole localRole = null;
		// toString uses only the existing reference or the cache and never loads the role, so
		// printing a wrapper cannot trigger a fetch or a permission check.
		if(mReadonlyPrincipal != null) {
			localRole = (IRole) mReadonlyPrincipal.get();
		}
		if(localRole != null)
			res.append(localRole.toString());
		else {
			// A role that is not in the cache yields a banner with the class name, the current
			// time and the unique ID instead of the persistent data.
			IRole roleFromCache = ((RoleFactory) UMFactory.getRoleFactory()).getReadonlyRoleFromCache(mUniqueID);
			if(roleFromCache != null)
				res.append(roleFromCache.toString());
			else {
				res.append("***************************************************************************\n");
				res.append("* ");
				res.append(this.getClass().getName());
				res.append(" ");
				res.append(new Date().toString());
				res.append("\n");
				if(mUniqueID != null) {
					res.append("* UniqueID: ");
					res.append(mUniqueID + "\n");
				}
				else {
					res.append("* No UniqueID available because the principal databag is not bound \n");
					res.append("* or not populated by the factory.\n");
				}
				res.append("***************************************************************************\n");
			}
		}
		return res.toString();
	}

	// ----------------------------------------------------------
	// propagate change request to readonly role
	// ----------------------------------------------------------


	/**
	 * Commits the changes of the underlying role.
	 */
	public void commit() throws UMException {
		((IPrincipalMaint)getCachedRole(null,null,true)).commit();
	}

	/**
	 * Rolls back the changes of the underlying role.
	 */
	public void rollback() {
		((IPrincipalMaint)getCachedRole(null,null,true)).rollback();
	}

	/**
	 * Saves the changes of the underlying role.
	 */
	public void save() throws UMException {
		((IPrincipalMaint)getCachedRole(null,null,true)).save();
	}

	// from IPrincipal ----------------

	/**
	 * Returns the uniqueID of this principal.
	 * @return this unique ID
	 */
	public String getUniqueID() {
		// Answered from the stored ID, without fetching the role or checking any permission.
		return mUniqueID;
	}

	/**
	 * Returns the creation Date of this principal.
	 * @return this creation date
	 */
	public Date created() {
		return ((IPrincipal)getCachedRole("com.sap.security.core.usermanagement", "PRINCIPAL_CREATION_DATE", true)).created();
	}

	/**
	 * Returns the modified Date of this principal.
	 * @return this modified date
	 */
	public Date lastModified() {
		return ((IPrincipal)getCachedRole("com.sap.security.core.usermanagement", "PRINCIPAL_MODIFY_DATE", true)).lastModified();
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipal#getAttribute(java.lang.String, java.lang.String)
	 */
	public String[] getAttribute(String namespace, String name) {
		return ((IPrincipal)getCachedRole(namespace, name, true)).getAttribute(namespace, name);
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipal#getBinaryAttribute(java.lang.String, java.lang.String)
	 */
	public byte[] getBinaryAttribute(String namespace, String name) {
		return ((IPrincipal)getCachedRole(namespace, name, true)).getBinaryAttribute(namespace, name);
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipal#getAttributeNamespaces()
	 */
	public String[] getAttributeNamespaces() {
		return ((IPrincipal)getCachedRole(null, null, true)).getAttributeNamespaces();
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipal#getAttributeNames(java.lang.String)
	 */
	public String[] getAttributeNames(String namespace) {
		return ((IPrincipal)getCachedRole(null, null, true)).getAttributeNames(namespace);
	}

	/**
	 * Gets the displayname for this role
	 *
	 * @return The displayname.
	 */
	public String getDisplayName() {
		return ((IPrincipal)getCachedRole("com.sap.security.core.usermanagement", "displayname", true)).getDisplayName();
	}

	/**
	 * Tells if the existence of the principal has been checked.
	 */
	public boolean isExistenceChecked() {
		return ((IPrincipal)getCachedRole(null, null, true)).isExistenceChecked();
	}

	//from IReadWrite
	/**
	 * Invalidates the role in the local cache and drops the local weak reference,
	 * so that the role is read again on next access. All unsaved information is LOST.
	 *
	 * @exception UMException Something went wrong.
	 */
	public void refresh() throws UMException {
		// invalidate the role in the cache
		RoleFactory.invalidateRoleInCacheLocally(mUniqueID);
		// invalidate local weak reference
		mReadonlyPrincipal = null;
	}

	/**
	 * Returns the readonly IRole instance belonging to this wrapper. If the internally used weak
	 * reference is valid then this reference is used. Otherwise the role is fetched from the RoleFactory.
	 * If namespace and attribute are given, the permission to read or write the attribute is checked.
	 *
	 * @param namespace The namespace of the attribute which has to be checked.
	 * @param attribute The name of the attribute which has to be checked.
	 * @param read true for read access, false for write access
	 */
	private IRole getCachedRole(String namespace, String attribute, boolean read) {

		// Holds a strong reference for the rest of the call, so the collector cannot clear the
		// role between the lookup and the permission check.
		IRole r;
		try {
			r = null;
			// The reference is null after refresh(), so the role has to be fetched again; a
			// reference whose referent was collected takes the same path through get() returning
			// null.
			if(mReadonlyPrincipal != null)
				r = (IRole) mReadonlyPrincipal.get();
			if(r == null) {
				// With no attribute list the factory call has no attribute argument; otherwise the
				// wrapper's list is passed on, so a role fetched again carries the same attributes
				// it was created with.
				if (mAttributeList == null) {
					r =
						(
							(RoleFactory) UMFactory.getRoleFactory()).getReadonlyRole(
							mUniqueID);
				} else {
					r =
						(
							(RoleFactory) UMFactory.getRoleFactory()).getReadonlyRole(
							mUniqueID,
							mAttributeList);
				}
				// The fresh role is cached only weakly, so memory pressure can still reclaim it
				// and the next call fetches it again.
				mReadonlyPrincipal = new WeakReference(r);
			}
			// A null namespace or attribute skips the permission check entirely; calls such as
			// commit, save, rollback, isModified and getAttributeNames use this path.
			if(namespace != null && attribute != null)
				((AbstractPrincipal) r).checkPermission(namespace, attribute, read);
		} catch (UMException umex) {
			// Checked UMExceptions from the lookup or the permission check are turned into
			// PrincipalNotAccessibleException, so IRole methods that declare no checked exceptions
			// can still report a denied or failed access.
			throw new PrincipalNotAccessibleException(umex);
		}
		return r;
	}

	/**
	 * Checks if the principal is mutable.
	 *
	 * @return true if the principal is mutable.
	 */
	public boolean isMutable() {
		return ((IPrincipal)getCachedRole(null, null, true)).isMutable();
	}

	/**
	 * Gets the namespace specific attribute type
	 *
	 * @param   namespace   The namespace of the attribute whose type is requested
	 * @param   attributeName   The name of the attribute whose type is requested
	 * @return  The type of this attribute
	 */
	public String getAttributeType(String namespace, String attributeName) {
		return ((IPrincipal)getCachedRole(namespace, attributeName, true)).getAttributeType(namespace,attributeName);
	}

	/**
	 * @param getChildMembers
	 * @return Iterator
	 */
	public Iterator getMembers(boolean getChildMembers) {
		// The cached role is cast to AbstractPrincipalSet; a role object of any other type makes
		// this throw ClassCastException.
		return ((AbstractPrincipalSet)getCachedRole("com.sap.security.core.usermanagement.relation",	"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", true))
		 	.getMembers(getChildMembers);
	}

	/**
	 * @param member
	 * @param checkChildren
	 * @return boolean
	 */
	public boolean isMember(String member, boolean checkChildren) {
		return ((AbstractPrincipalSet)getCachedRole("com.sap.security.core.usermanagement.relation",	"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", true))
		 	.isMember(member,checkChildren);
	}

	/**
	 * @param newMember
	 * @return boolean
	 */
	public boolean addMember(String newMember) throws UMException {
		return ((AbstractPrincipalSet)getCachedRole("com.sap.security.core.usermanagement.relation",	"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", false))
		 	.addMember(newMember);
	}

	/**
	 * @param oldMember
	 * @return boolean
	 */
	public boolean removeMember(String oldMember) throws UMException {
		return ((AbstractPrincipalSet)getCachedRole("com.sap.security.core.usermanagement.relation",	"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", false))
		 	.removeMember(oldMember);
	}

}
