package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclPermissionImpl;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IAclPermissionList;
import com.sap.security.core.acl.imp.wcm.IAclPermissionListIterator;
import com.sap.security.core.acl.imp.wcm.PermissionExistsException;
import com.sap.security.core.acl.imp.wcm.PermissionUsedException;
import com.sap.security.core.acl.imp.wcm.PredefinedPermissionException;
import com.sap.security.core.util.IUMTrace;

import java.util.HashSet;
import java.util.Set;

/**
 *	Implementation of <CODE>IAclPermission</CODE> to provide
 *  <I>Predefined</I> and <I>Non-predefined</I> parameterized
 *	permissions and permissionlists.
 */
public final class JDBCPermission extends AclPermissionImpl {
	/**
	 *	Version string.
	 */
	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCPermission.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
	/**
	 *	Trace.
	 */
	private static final IUMTrace trace =
		InternalUMFactory.getTrace(VERSIONSTRING);
	
	/**
	 *	Database connection.
	 */
	private final JDBCDatabaseConnectionUncached m_databaseConnection;
	/**
	 *	Permission's name.
	 */
	private final String m_name;
	/**
	 *	Indicates if the permission is a pre-defined one.
	 */
	private final boolean m_isPredefined;
	/**
	 *	Permission-List containing possible members.
	 */
	private IAclPermissionList m_members = null;

	/**
	 *	Protected constructor.
	 *	Initializes the fields.
	 * 	@param	databaseConnection	The associated database connection.
	 * 	@param	name		The (unique) name for the new Permission.
	 * 	@param	isPredefined	Indicates if the permission is a
	 *				pre-defined one.
	 * 	@param	members		List of permission-member.
	 */
	protected JDBCPermission(
		JDBCDatabaseConnectionUncached databaseConnection,
		String name,
		boolean isPredefined,
		IAclPermissionList members) {
		final String mn =
			"protected constructor";
		
		// members must not be null; an atomic permission uses an empty list, which is what
		// isAtomic tests for.
		if(	(databaseConnection == null) ||
			(name == null) ||
			(members == null)) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, iae);
			
			throw iae;
		}
		
		if (trace.bePath()) {
			trace.entering(
				mn,
				new Object[]{databaseConnection, name, members});
		}
		
		if(trace.beDebug()) {
			trace.debugT(mn, "Creating JDBCPermission");
		}
		
		m_databaseConnection = databaseConnection;
		m_name = name;
		m_isPredefined = isPredefined;
		m_members = members;
		
		if (trace.bePath()) {
			trace.exiting(mn);
		}
	}

	/**
	 *	Returns whether this permission is atomic, i.e.
	 *	contains no additional permission-members.
	 *
	 * 	@return		<CODE>true</CODE> if this permission is atomic,
	 *				<CODE>false</CODE> otherwise.
	 * 	@throws	AclPersistenceException
	 *		If an unexpected exception occurs.
	 */
	public boolean isAtomic() throws AclPersistenceException {
		return m_members.size() == 0;
	}
	
	/**
	 * 	Checks whether the given <CODE>permission</CODE> is
	 *	a direct member of this permission.
	 *
	 * 	@param	permission	The IAclPermission to be checked.
	 * 	@return		<CODE>true</CODE> if the permission is a
	 *				direct subpermission, <CODE>false</CODE> if
	 *				it is not.
	 * 	@throws	AclPersistenceException
	 *		If an unexpected exception occurs.
	 * 	@see	#isContained(IAclPermission)
	 */
	public boolean isMember(IAclPermission permission)
		throws AclPersistenceException {
		final String mn =
			"isMember(IAclPermission permission)";
		
		if(permission == null) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, iae);
			
			throw iae;
		}
		
		// A null iterator is treated as an empty list. Only direct members are compared here, not
		// nested ones.
		IAclPermissionListIterator iterator = m_members.iterator();
		while( (iterator != null) &&
			(iterator.hasNext())) {
			IAclPermission listPermission = iterator.next();
			if (	(listPermission != null) &&
				(listPermission.equals(permission))) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * 	Returns the list of members.
	 *	
	 *	@return		A list of <CODE>IAclPermission</CODE> objects.
	 * 	@throws	AclPersistenceException
	 *		If an unexpected exception occurs.
	 * 	@see #isContained(IAclPermission)
	 * 	@see #isMember(IAclPermission)
	 */
	public IAclPermissionList getMembers()
		throws AclPersistenceException {
		return m_members;
	}
	
	/**
	 * 	Returns whether the given <CODE>other</CODE> permission
	 *	is contained by this permission
	 *	(and hence whether a permission <CODE>other</CODE> is implied
	 *	by this permission), e.g. a Permission "fullcontrol"
	 *	implies all other Permissions. Otherwise the atomic
	 *	permissions reachable through the members are compared.
	 *
	 * 	@param	other	The IAclPermission to be checked.
	 * 	@return		<CODE>true</CODE> if <CODE>other</CODE> is
	 *				contained by this permission, <CODE>false</CODE> if not
	 * 	@throws	AclPersistenceException
	 *		If an unexpected exception occurs.
	 * 	@see	#isMember(IAclPermission)
	 */
	public boolean isContained(IAclPermission other)
		throws AclPersistenceException {
		final String mn =
			"isContained(IAclPermission other)";
		
		if(other == null) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, iae);
			
			throw iae;
		}
		
		// The name "fullcontrol" implies every permission, including itself, with no look at its
		// members.
		if (m_name.equals("fullcontrol")) {
			return true;
		}
		
		if (m_name.equals(other.getName())) {
			return true;
		}

		// An atomic permission whose name differs from other's can imply nothing more, so the
		// member expansion is skipped.
		if (isAtomic()) {
			return false;
		}
		
		Set myAtomicPermissions =
			new HashSet(7);
		// Both sides are flattened to their atomic leaves. For example, if "write" has members {a,
		// b} and "edit" has members {a}, then "write" contains "edit" because {a, b} contains all
		// of {a}. Set membership uses JDBCPermission.equals, which compares names only.
		collectAtomicPermissions(this, myAtomicPermissions);
		
		if (other.isAtomic()) {
			return myAtomicPermissions.contains(other);
		}
		
		Set hisAtomicPermissions =
			new HashSet(7);
		collectAtomicPermissions(other, hisAtomicPermissions);
		return myAtomicPermissions.containsAll(hisAtomicPermissions);
	}

	/**
	 * 	Returns the permissions' name.
	 *
	 *	@return	The name of this Permission.
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * 	Returns whether the permission is a pre-defined one.
	 *
	 * 	@return		<CODE>true</CODE> if it is a predefined Permission,
	 *				<CODE>false</CODE> if not.
	 * 	@see	#addMember
	 * 	@see	#removeMember
	 */
	public boolean isPredefined() {
		return m_isPredefined;
	}
	
	/**
	 * 	Adds a new subpermission to this Permission. Predefined
	 *	permissions are not changed.
	 *
	 * 	@param	permission	The new subpermission.
	 * 	@return		<CODE>true</CODE> if the subpermission has been
	 *				added, <CODE>false</CODE> if it has not.
	 * 	@see	IAclPermission#isPredefined()
	 * 	@throws	AclPersistenceException
	 * 	            If an unexpected exception occurs.
	 * 	@throws	PredefinedPermissionException
	 * 	@throws	PermissionUsedException
	 * 	@throws	PermissionExistsException
	 */
	public boolean addMember(IAclPermission permission)
		throws AclPersistenceException, PermissionExistsException,
			PredefinedPermissionException, PermissionUsedException {
		final String mn =
			"addMember(IAclPermission permission)";
		
		if(permission == null) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, iae);
			
			throw iae;
		}
		
		// Predefined permissions are never changed and return false without touching the database.
		if(m_isPredefined) {
			return false;
		}
		
		if(!m_databaseConnection.addPermissionMember(m_name, permission)) {
			return false;
		}
		
		// The member list is loaded again from the database rather than changed in memory, so it
		// matches the stored state.
		m_members = m_databaseConnection.getPermissionMembers(
			m_name);
		
		return true;
	}

	/**
	 *	Removes a subpermission from this Permission. Predefined
	 *	permissions are not changed.
	 *
	 * 	@param	permission	The subpermission.
	 * 	@return		<CODE>true</CODE> if the subpermission has been
	 *				removed, <CODE>false</CODE> if it has not.
	 * 	@see	IAclPermission#isPredefined()
	 * 	@throws	AclPersistenceException
	 * 	            If an unexpected exception occurs.
	 * 	@throws	PredefinedPermissionException
	 * 	@throws	PermissionUsedException
	 */
	public boolean removeMember(IAclPermission permission)
		throws AclPersistenceException, PredefinedPermissionException,
			PermissionUsedException {
		final String mn =
			"removeMember(IAclPermission permission)";
			
		if(permission == null) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, iae);
			
			throw iae;
		}
		
		if(m_isPredefined) {
			return false;
		}
		
		if(!m_databaseConnection.removePermissionMember(m_name, permission)) {
			return false;
		}
		
		// The member list is reloaded for the same reason as in addMember.
		m_members = m_databaseConnection.getPermissionMembers(m_name);
		
		return true;
	}

	/**
	 * 	Compares two objects for equality.
	 *
	 * 	@param	other	The object to compare with.
	 * 	@return		<CODE>true</CODE> if both objects are JDBCPermissions
	 *				and the objects have the same name,
	 *				<CODE>false</CODE> otherwise.
	 */
	public boolean equals(Object other) {
		// Only the name decides equality, which matches hashCode, so two instances with different
		// members are still equal.
		if( other instanceof JDBCPermission) {
			return m_name.equals(((JDBCPermission) other).m_name);
		}
		
		return false;
	}
	
	/**
	 * 	Returns the hash code value for this object, based on
	 *	the permission's name.
	 *
	 * 	@return	A hash code value for this object.
	 */
	public int hashCode() {
		return m_name.hashCode();
	}
	
	
	/**
	 * 	"Debug" representation of this permission.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("JDBCPermission[").append(m_name);
		if (m_members.size() > 0) {
			sb.append(", ").append(m_members);
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * This overload compares by name against any IAclPermission. It is chosen only when the static
	 * argument type is IAclPermission, so collections and equals(Object) still use the
	 * JDBCPermission-only check.
	 */
	public boolean equals(IAclPermission permission)
		throws AclPersistenceException {
		return m_name.equals(permission.getName());
	}
	
	/**
	 * The recursion follows members down to atomic permissions. A member cycle in the stored data
	 * would recurse without end, since nothing here tracks visited permissions.
	 */
	private void collectAtomicPermissions(IAclPermission permission, Set set)
		throws AclPersistenceException {
		if(permission.isAtomic()) {
			set.add(permission);
		} else {
			IAclPermissionList members = permission.getMembers();
			IAclPermissionListIterator iterator = members.iterator();
			while (iterator.hasNext()) {
				IAclPermission memberPermission = iterator.next();
				collectAtomicPermissions(memberPermission, set);
			}
		}
	}
}
