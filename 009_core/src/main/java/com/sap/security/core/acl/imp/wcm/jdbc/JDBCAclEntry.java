package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalSet;
import com.sap.security.api.IRole;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclEntry;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.InvalidClassException;
import com.sap.security.core.acl.imp.wcm.NotAuthorizedException;
import com.sap.security.core.imp.RoleFactory;
import com.sap.security.core.util.IUMTrace;

/**
 *	Implementation of <CODE>IAclEntry</CODE> to provide access
 *	control on the level of the individual entry.
 */
public final class JDBCAclEntry implements IAclEntry {
	/**
	 *	Version string.
	 */
	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCAclEntry.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
	/**
	 *	Trace.
	 */
	private static final IUMTrace trace =
		InternalUMFactory.getTrace(VERSIONSTRING);
	
	/**
	 *	ID.
	 */
	private String m_ID = null;
	/**
	 *	ACL ID.
	 */
	private String m_aclID = null;
	/**
	 *	ACL.
	 */
	private JDBCAcl m_acl = null;
	/**
	 *	Database connection.
	 */
	private JDBCDatabaseConnectionUncached m_databaseConnection = null;
	/**
	 *	Principal.
	 */
	private IPrincipal m_principal = null;
	/**
	 *  Negative.
	 */
	private boolean m_negative = false;
	/**
	 *  Permission.
	 */
	private IAclPermission m_permission = null;
	/**
	 *  Propagate.
	 */
	private boolean m_propagate = false;
	/**
	 *  Sort-Index.
	 */
	private int m_sortIndex = 0;

	/**
	 *	Constructor for ACLs that are not part of a
	 *	persistence provider.
	 * 	<br/><i>Note: Permission is <CODE>JDBCPermission</CODE>.</i>
	 *
	 *	@param	databaseConnection	Database connection.
	 * 	@param	principal			Principal.
	 * 	@param	negative			<CODE>true</CODE> if the permission
	 *								is meant negative.
	 * 	@param	permission			Permission.
	 * 	@param	sortIndex			Sort-Index.
	 *	@param	propagate			Propagate.
	 *	@exception	InvalidClassException
	 *		If <CODE>permission</CODE> is not an instance of
	 *		<CODE>JDBCPermission</CODE>.
	 */
	public JDBCAclEntry(
		JDBCDatabaseConnectionUncached databaseConnection,
		IPrincipal principal,
		boolean negative,
		IAclPermission permission,
		int sortIndex,
		boolean propagate)
		throws InvalidClassException {
		final String mn = "Constructor (with IAclPermission)";
		
		// Both constructors reject a null connection, principal or permission up front, so every
		// later method may dereference these fields without a null check.
		if(	(databaseConnection == null) ||
			(principal == null) ||
			(permission == null)) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, iae);
			
			throw iae;
		}
		
		// Only a JDBCPermission can be stored, because init takes that type and containment checks
		// rely on its name-based equality.
		if(!(permission instanceof JDBCPermission)) {
			InvalidClassException ice =
				new InvalidClassException();
			trace.infoT(mn, ice);
			
			throw ice;
		}
		
		// The debug string is built only when debug tracing is on, which keeps the string
		// concatenation off the normal path.
		if(trace.beDebug()) {
			trace.debugT(
				mn, 
				"principal " + principal.getUniqueID() +
				", negative " + negative +
				", permission " + ((JDBCPermission) permission).getName() +
				", sortIndex " + sortIndex +
				", propagate " + propagate);
		}
		
		// Both constructors end in init so the two entry points always set the same fields the
		// same way.
		init(
			databaseConnection,
			principal,
			negative,
			(JDBCPermission) permission,
			sortIndex,
			propagate);
	}
	
	/**
	 *	Constructor for ACLs that are not part of a
	 *	persistence provider.
	 *
	 *	@param	databaseConnection	Database connection.
	 * 	@param	principal			Principal.
	 * 	@param	negative			<CODE>true</CODE> if the permission
	 *								is meant negative.
	 * 	@param	permission			Permission.
	 * 	@param	sortIndex			Sort-Index.
	 *	@param	propagate			Propagate.
	 */
	public JDBCAclEntry(
		JDBCDatabaseConnectionUncached databaseConnection,
		IPrincipal principal,
		boolean negative,
		JDBCPermission permission,
		int sortIndex,
		boolean propagate) {
		final String mn = "Constructor (with JDBCPermission)";
		
		if(	(databaseConnection == null) ||
			(principal == null) ||
			(permission == null)) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, iae);
			
			throw iae;
		}
		
		if(trace.beDebug()) {
			trace.debugT(
				mn, 
				"principal " + principal.getUniqueID() +
				", negative " + negative +
				", permission " + permission.getName() +
				", sortIndex " + sortIndex +
				", propagate " + propagate);
		}
		
		init(
			databaseConnection,
			principal,
			negative,
			permission,
			sortIndex,
			propagate);
	}
	
	/**
	 *	Sets the sort index of the individual entry.
	 *
	 * 	@param	caller		Caller of the operation.
	 * 	@param	sortIndex	New sort index.
	 *	@exception	AclPersistenceException
	 *		If an unexpected exception occurs.
	 * 	@exception	NotAuthorizedException
	 *		If the caller is not authorized to perform the operation.
	 */
	public void setSortIndex(IPrincipal caller, int sortIndex)
		throws AclPersistenceException, NotAuthorizedException {
		final String mn = "setSortIndex(IPrincipal caller, int sortIndex)";
		
		if(trace.beDebug()) {
			trace.debugT(
				mn, 
				getAceId() + "caller " + (caller != null ? caller.getUniqueID() : null) +
				", sortIndex " + sortIndex);
		}
		
		// An entry without both IDs exists only in memory; the new value is kept locally with no
		// caller check and no database write.
		if((m_ID == null) || (m_aclID == null)) {
			if(trace.beDebug()) {
				trace.debugT(mn, "ACE is not part of an ACL");
			}
		
			m_sortIndex = sortIndex;
			
			return;
		}
		
		// A null caller is rejected only for an entry that belongs to an ACL, because only then is
		// authorization checked.
		if(caller == null) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, getAceId(), iae);
			
			throw iae;
		}
		
		// The ACL is fetched again by ID rather than taken from m_acl, so the check still works
		// when setAcl was never called. A missing ACL is treated as not authorized.
		JDBCAcl acl = m_databaseConnection.getAcl(m_aclID);
		if((acl == null)  ||
			(!acl.isAuthorized(caller))) {
			NotAuthorizedException nae =
				new NotAuthorizedException();
			trace.infoT(mn, getAceId(), nae);
			
			throw nae;
		}
		
		// The field changes only when the database reports success, so a failed write leaves the
		// in-memory value equal to the stored one.
		if(m_databaseConnection.setAclEntrySortIndex(m_ID, sortIndex)) {
			m_sortIndex = sortIndex;
			
			if(m_acl != null) {
				if(trace.beDebug()) {
					trace.debugT(mn, "Reloading ACL Entries");
				}
				// The owning ACL reloads its entries because the changed sort index can change
				// their order.
				m_acl.reloadAclEntries();
			}
		}
	}
	
	/**
	 * 	Sets the propagation of an individual entry.
	 *
	 * 	@param	caller		Caller.
	 * 	@param	propagate	New propagation.
	 * 	@exception	AclPersistenceException
	 *		If an unexpected exception occurs.
	 * 	@exception	NotAuthorizedException
	 *		If the caller is not authorized to perform the operation.
	 */
	public void setPropagation(IPrincipal caller, boolean propagate)
		throws AclPersistenceException, NotAuthorizedException {
		final String mn = "setPropagation(IPrincipal caller, boolean propagate)";
		
		if(trace.beDebug()) {
			trace.debugT(
				mn, 
				getAceId() + "caller " + (caller != null ? caller.getUniqueID() : null) +
				", propagate " + propagate);
		}
		
		// This follows the same rule as setSortIndex: an entry without IDs is updated only in
		// memory.
		if((m_ID == null) || (m_aclID == null)) {
			if(trace.beDebug()) {
				trace.debugT(mn, "ACE is not part of an ACL");
			}
		
			m_propagate = propagate;
			
			return;
		}
		
		if(caller == null) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, getAceId(), iae);
			
			throw iae;
		}
		
		JDBCAcl acl = m_databaseConnection.getAcl(m_aclID);
		if((acl == null)  ||
			(!acl.isAuthorized(caller))) {
			NotAuthorizedException nae =
				new NotAuthorizedException();
			trace.infoT(mn, getAceId(), nae);

			throw nae;
		}
		
		// The field changes only after the database update succeeds, and the owning ACL then
		// reloads so it sees the new propagation.
		if(m_databaseConnection.setAclEntryPropagation(m_ID, propagate)) {
			m_propagate = propagate;
			
			if(m_acl != null) {
				if(trace.beDebug()) {
					trace.debugT(mn, getAceId() + "Reloading ACL Entries");
				}
				m_acl.reloadAclEntries();
			}
		}
	}
	
	/**
	 * 	Returns the permission of the entry.
	 *
	 * 	@return		The associated permission.
	 */
	public IAclPermission getPermission() {
		final String mn = "getPermission()";
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Returning permission");
		}
		return m_permission;
	}
	
	/**
	 * 	Returns <CODE>true</CODE> if the permission is meant
	 *	negative.
	 */
	public boolean isNegative() {
		final String mn = "isNegative()";
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Returning if negative");
		}
		return m_negative;
	}
	
	/**
	 *	Returns the principal to which the individual entry belongs.
	 *
	 * 	@return			The associated principal.
	 */
	public IPrincipal getPrincipal() {
		final String mn = "getPrincipal()";
		
		// Groups, roles and principal sets are looked up again by unique ID on every call, so the
		// stored principal is replaced with a current object. On UMException the old object is
		// kept and returned.
		if(m_principal instanceof IGroup) {
			try {
				m_principal = UMFactory.getGroupFactory().getGroup(
					m_principal.getUniqueID());
			} catch (UMException ex) {
				if(trace.beDebug()) {
					trace.debugT(mn, getAceId() + "Getting group fails", ex);
				}
			}
		} else if(m_principal instanceof IRole) {
			try {
				// The role is loaded without an existence check and with the member-relation
				// attribute, so an entry for a deleted role still returns a principal.
				AttributeList pa = new AttributeList();
				pa.addAttribute(
					"com.sap.security.core.usermanagement.relation",
					"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
				m_principal =
					((RoleFactory) UMFactory.getRoleFactory()).
						getRoleWithoutExistenceCheck(
							m_principal.getUniqueID(), pa);
			} catch (UMException ex) {
				if(trace.beDebug()) {
					trace.debugT(mn, getAceId() + "Getting role fails", ex);
				}
			}
		} else if(m_principal instanceof IPrincipalSet) {
			try {
				m_principal = UMFactory.getPrincipalFactory().
					getPrincipal(m_principal.getUniqueID());
			} catch (UMException ex) {
				if(trace.beDebug()) {
					trace.debugT(mn, getAceId() + "Getting PrincipalSet fails", ex);
				}
			}
		}
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Returning principal");
		}
		return m_principal;
	}
	
	/**
	 * 	Indicates whether the entry is read-only. That is, it cannot
	 *	be removed once it has been added.
	 *
	 * 	@return		Always <CODE>false</CODE>.
	 */
	public boolean isReadOnly() {
		final String mn = "isReadOnly()";
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Returning false");
		}
		return false;
	}
	
	/**
	 * 	Returns the sort index of the individual entry.
	 *
	 * 	@return		The sort-index.
	 * 	@exception	AclPersistenceException
	 *		If an unexpected exception occurs.
	 */
	public int getSortIndex()
		throws AclPersistenceException {
		final String mn = "getSortIndex()";
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Returning sorted index");
		}
		return m_sortIndex;
	}
	
	/**
	 * 	Returns if an individual entry is propagated.
	 *
	 * 	@return		Whether the entry is propagated.
	 * 	@exception	AclPersistenceException
	 *		If an unexpected exception occurs.
	 */
	public boolean isPropagated()
		throws AclPersistenceException {
		final String mn = "isPropagated()";
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Returning if is propagated");
		}
		
		return m_propagate;
	}
	
	/**
	 * 	Returns whether the <CODE>permission</CODE> is contained by
	 *	this entry.
	 *
	 * 	@return		Whether the permission is contained.
	 * 	@exception	AclPersistenceException
	 *		If an unexpected exception occurs.
	 */
	public boolean checkPermission(IAclPermission permission)
		throws AclPersistenceException {
		final String mn = "checkPermission(IAclPermission permission)";
			
		if(trace.beDebug()) {
			trace.debugT(
				mn, 
				getAceId() + "permission " + permission.getName());
		}
	
		// The entry's own permission decides whether it implies the requested one; see
		// JDBCPermission.isContained.
		return m_permission.isContained(permission);
	}
	
	/**
	 * 	Sets the <CODE>ID</CODE>-attribute for the individual entry.
	 *
	 * 	@param	id		The <CODE>ID</CODE>-attribute for the individual
	 *					entry.
	 * 	@param	aclID	The <CODE>ID</CODE>-attribute for the corresponding
	 *					<CODE>Acl</CODE>.
	 */
	protected void setIDs(
		String id,
		String aclID) {
		final String mn = "setIDs(String id, String aclID)";
		
		m_ID = id;
		m_aclID = aclID;
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Set id's");
		}
	}
	
	/**
	 * 	Readout the uniqueID for the individual entry.
	 *
	 * 	@return		The <CODE>ID</CODE>-attribute for the individual
	 *				<CODE>AclEntry</CODE>.
	 */
	protected String getID() {
		final String mn = "getID()";
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Returning id");
		}
		
		return m_ID;
	}
	
	/**
	 * 	Readout the uniqueID for the owning <CODE>JDBCAcl</CODE>.
	 *
	 * 	@return		The <CODE>ID</CODE>-attribute for the owning
	 *				<CODE>JDBCAcl</CODE>.
	 */
	protected String getAclID() {
		final String mn = "getAclID()";
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Returning id");
		}
		
		return m_aclID;
	}
	
	/**
	 * 	Clears the <CODE>ID</CODE> of the Ace and the Acl.
	 */
	protected void clearIDs() {
		final String mn = "clearIDs()";
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "Clearing Ids");
		}
		
		// m_acl is cleared together with the IDs, so a detached entry goes back to local-only
		// updates and never reloads a former ACL.
		m_ID = null;
		m_aclID = null;
		m_acl = null;
	}
	
	/**
	 * 	Sets the <CODE>Acl</CODE> that owns the individual entry.
	 *
	 * 	@param	acl		The <CODE>Acl</CODE> owning the individual entry.
	 */
	protected void setAcl(JDBCAcl acl) {
		final String mn = "setAcl(JDBCAcl acl)";
		m_acl = acl;
		
		if(trace.beDebug()) {
			trace.debugT(mn, getAceId() + "ACL set");
		}
	}
	
	
	/**
	 * 	Initialization workbench.
	 *
	 *	@param	databaseConnection	Database connection.
	 * 	@param	principal			Principal.
	 * 	@param	negative			<CODE>true</CODE> if the permission
	 *								is meant negative.
	 * 	@param	permission			Permission.
	 * 	@param	sortIndex			Sort-Index.
	 *	@param	propagate			Propagate.
	 */
	private void init(
		JDBCDatabaseConnectionUncached databaseConnection,
		IPrincipal principal,
		boolean negative,
		JDBCPermission permission,
		int sortIndex,
		boolean propagate) {
		final String mn = "init";
		
		if (trace.bePath()) {
			trace.entering(
				mn,
				new Object[]{
					databaseConnection, principal, new Boolean(negative), 
					permission, new Integer(sortIndex), new Boolean(propagate)});
		}
		
		m_databaseConnection = databaseConnection;
		m_principal = principal;
		m_negative = negative;
		m_permission = permission;
		m_sortIndex = sortIndex;
		m_propagate = propagate;
		
		if(trace.beDebug()) {
			trace.debugT(mn, "JDBCAclEntry initialized");
		}
		
		if (trace.bePath()) {
			trace.exiting(mn);
		}
	}

	/**
	 * 	Compares two objects for equality.
	 *
	 * 	@param	another	The object to compare with.
	 * 	@return		<CODE>true</CODE> if both objects are JDBCAclEntries and
	 *			the object contains the same permission and principal,
	 *			<CODE>false</CODE> otherwise.
	 */
	public boolean equals(Object another) {
		
		// Equality depends only on permission and principal. Entries with different sort index,
		// sign or propagation still compare equal.
		if (another != null && another instanceof JDBCAclEntry) {
			JDBCAclEntry x = (JDBCAclEntry) another;
			  
			// Any exception during the comparison, for example a null principal returned by
			// getPrincipal, makes the result false instead of propagating.
			try {
				return getPermission().equals(x.getPermission())
							  && getPrincipal().equals(x.getPrincipal());
			} catch (Exception ignore) {
			}
		}

		return false;
	}
	
	/**
	 * 	Returns the hash code value for this object.
	 *
	 * 	@return	A hash code value for this object.
	 */
	public int hashCode() {
		// This hash is consistent with equals because both use principal and permission.
		// getPrincipal may reload the principal here, and the hash then relies on the principal's
		// own hashCode staying stable.
		return getPrincipal().hashCode() + getPermission().hashCode();
	}
	
	/**
	 * 	Builds the ACE/ACL id prefix used in trace messages.
	 */
	private String getAceId() {
		// The prefix has the form "ACE ID: [x], ACL ID: [y], ", with "null" shown for any ID that
		// is not set.
		StringBuffer s = new StringBuffer();
		s.append("ACE ID: [");
		
		if(m_ID != null) {
			s.append(m_ID);
		} else {
			s.append("null");
		}
		
		s.append("], ACL ID: [");
		
		if(m_aclID != null) {
			s.append(m_aclID);
		} else {
			s.append("null");
		}
		
		s.append("], ");
		
		return s.toString();
	}
}
