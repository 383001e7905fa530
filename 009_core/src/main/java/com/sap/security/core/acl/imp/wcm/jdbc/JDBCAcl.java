package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalSet;
import com.sap.security.api.IUser;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.AclManagerPermission;
import com.sap.security.core.acl.imp.wcm.AclEntryList;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.AlreadyAssignedToAclException;
import com.sap.security.core.acl.imp.wcm.IAcl;
import com.sap.security.core.acl.imp.wcm.IAclEntry;
import com.sap.security.core.acl.imp.wcm.IAclEntryList;
import com.sap.security.core.acl.imp.wcm.IAclEntryListIterator;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IAclPermissionList;
import com.sap.security.core.acl.imp.wcm.IAclPermissionListIterator;
import com.sap.security.core.acl.imp.wcm.IObjectType;
import com.sap.security.core.acl.imp.wcm.IPrincipalList;
import com.sap.security.core.acl.imp.wcm.IPrincipalListIterator;
import com.sap.security.core.acl.imp.wcm.InvalidClassException;
import com.sap.security.core.acl.imp.wcm.LastOwnerException;
import com.sap.security.core.acl.imp.wcm.NotAuthorizedException;
import com.sap.security.core.acl.imp.wcm.PermissionNotSupportedException;
import com.sap.security.core.util.IUMTrace;

import java.util.List;

/** Implementation of an IAcl for an JDBC database.
 */
public class JDBCAcl implements IAcl
{
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCAcl.java#2 $ from $DateTime: 2011/07/04 15:07:39 $ ($Change: 26070 $)";

	private static final IUMTrace trace = InternalUMFactory
			.getTrace(VERSIONSTRING);

	private JDBCDatabaseConnectionUncached m_databaseConnection = null;

	private String m_aclID = null;

	private IObjectType m_objectType = null;

	private IPrincipalList m_owners;

	private IAclEntryList m_entries;

	private long m_changeLevel = 0;

	/** Creates an JDBCAcl.
	 * Parameters databaseConnection, aclID, objectType, owners, entries must
	 * not be null.<br>
	 * 
	 * @param databaseConnection
	 *            database connection
	 * @param aclID
	 *            ID of ACL (reference to associated object)
	 * @param objectType
	 *            type of associated object
	 * @param owners
	 *            IPrincipalList containing all owners of the ACL's associated
	 *            object
	 * @param entries
	 *            IAclEntryList containing all IAclEntries of the ACL
	 * @param changeLevel
	 *            number indicating the representation of ACL in DB
	 */
	public JDBCAcl(JDBCDatabaseConnectionUncached databaseConnection,
			String aclID, IObjectType objectType, IPrincipalList owners,
			IAclEntryList entries, long changeLevel)
	{
		final String mn = "Public constructor";

		// first checks
		if ((databaseConnection == null) || (aclID == null)
				|| (objectType == null) || (owners == null) || (entries == null))
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, iae); // !!! TRACE
			throw iae;
		}

		if (trace.bePath())
			trace.entering(mn, new Object[]
			{ databaseConnection, aclID, objectType, owners, entries }); // !!!
		// TRACE

		m_aclID = aclID;
		if (trace.beDebug()) // !!! TRACE
			trace.debugT(
					"JDBCAcl",
					new StringBuffer().append("objectType ").append(
							objectType.getName()).append(", changeLevel ")
							.append(changeLevel).toString());

		m_databaseConnection = databaseConnection;
		m_objectType = objectType;
		m_owners = owners;
		m_entries = entries;
		m_changeLevel = changeLevel;
		// set IAclEntry acl here for acl method
		setEntriesAcl();
		
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Created JDBCAcl").toString()); // !!!
		// TRACE
		if (trace.bePath())
			trace.exiting(mn); // !!! TRACE
	}

	/** Creates an non-persistent empty JDBCAcl without owners and entries.
	 */
	protected JDBCAcl()
	{
		final String mn = "Protected constructor";
		if (trace.beDebug())
			trace.debugT(mn, "Creating empty JDBCAcl"); // !!!
		// TRACE

		m_owners = null;
		m_entries = null;
	} // constructor

	/** Returns IAclEntries of this ACL.
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * 
	 * @return list of all IAclEntries of this ACL
	 */
	public IAclEntryList getEntries() throws AclPersistenceException
	{
		final String mn = "getEntries()";
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Returning entries").toString()); // !!!
		// TRACE
		return m_entries;
	}

	/** Returns IAclEntries of this ACL whose principal equals the given
	 * principal. Changing the returned list does not have an effect on the
	 * originating IAclEntryList. Returns an empty IAclEntryList if no entries
	 * could be found.
	 * 
	 * @param principal
	 *            principal for which entries have to be returned. Must not be
	 *            null.
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * 
	 * @return list of the IAclEntries of this ACL for the principal
	 */
	public IAclEntryList getEntries(IPrincipal principal)
			throws AclPersistenceException
	{
		final String mn = "getEntries(IPrincipal principal)";

		// first checks
		if (principal == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"principal ").append(principal.getUniqueID()).toString()); // !!!
		// TRACE

		AclEntryList result = new AclEntryList();

		// check
		IAclEntryListIterator iterator = m_entries.iterator();
		while (iterator.hasNext())
		{
			// The cast assumes every cached entry is a JDBCAclEntry, which addEntry and
			// setEntriesAcl both rely on.
			JDBCAclEntry entry = (JDBCAclEntry) iterator.next();
			if (entry.getPrincipal().equals(principal))
			{
				// copy entry to list
				result.add(entry);
			}
		}
		if (trace.beDebug())
			trace.debugT(mn, "Returning entries"); // !!! TRACE

		return result;
	}

	/** Checks whether the ACL is read only.
	 * 
	 * @return true if the ACL is read only<br>
	 * false else.
	 */
	public boolean isReadOnly()
	{
		final String mn = "isReadOnly()";
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Returning false").toString()); // !!!
		// TRACE

		// acl of this class is never read only, so it is returned false
		return false;
	}

	/** Checks whether the given principal is a direct or indirect owner of the
	 * ACL. A direct owner means that the principal appears in the list of
	 * owners that is returned by getOwners(). An indirect owner is a member of
	 * an owner principal set, a principal with the owner permission in this
	 * ACL or a user with the AclManagerPermission "owner".
	 * 
	 * @param principal
	 *            principal that should be a member of the list of owners of
	 *            this IAcl. Parameter must not be null
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * 
	 * @return true if principal is a direct or indirect member of the owners of
	 *         this IAcl<br>
	 * false else.
	 */
	public boolean isOwner(IPrincipal principal) throws AclPersistenceException
	{
		final String mn = "isOwner(IPrincipal)";

		// first checks
		if (principal == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"principal: ").append(principal.getUniqueID()).toString()); // !!!
		// TRACE

		// first: simple owner check: owner in ACL?
		//
		IPrincipalListIterator iterator = m_owners.iterator();
		while (iterator.hasNext())
		{
			IPrincipal listOwner = iterator.next();
			// Direct equality is tried before membership so a plain owner never triggers a
			// membership lookup.
			if (listOwner.equals(principal))
			{
				// caller found: caller is direct owner
				trace.debugT(mn, "Principal is owner"); // !!!
				// TRACE
				return true;
			}
			else
			{
				// second: complex owner check: caller member of owner or owner
				// set?
				if (containsPrincipal(listOwner, principal, false))
				{
					trace
							.debugT(mn,
									"Principal is member of owner principal set"); // !!!
																				   // TRACE
					return true;
				}
			}
		}

		// third: check local owner permission
		IAclPermission ownerPermission = m_databaseConnection
				.getPermission("owner");
		// Owner status can come from an ACL entry granting the "owner" permission, so a negative
		// "owner" entry matched first stops this path but not the AclManagerPermission check
		// below.
		if (basicCheckPermission(principal, ownerPermission))
		{
			trace.debugT(mn, "Principal has owner permission"); // !!!
			// TRACE
			return true;
		}

		// finally: admin check: user with AclManagerPermission "owner"
		if (principal instanceof IUser)
		{
			// Only users can hold the administrative owner permission; groups and other principals
			// never pass this step.
			if (((IUser) principal).hasPermission(new AclManagerPermission(
					"owner")))
			{
				trace.debugT(mn, "Principal has AclManagerPermission: owner"); // !!!
				// TRACE
				return true;
			}
		}

		// caller not found: caller is not owner
		trace.debugT(mn, "Principal is not owner"); // !!!TRACE
		return false;
	}

	/** Returns the identifier of this IAcl.
	 * 
	 * @return Identifier of this IAcl.
	 */
	public String getID()
	{
		final String mn = "getID()";
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Returning id").toString()); // !!!
		// TRACE

		return m_aclID;
	}

	/** @return A list of direct principals that are owner of the ACL that this
	 *         IAcl manages.
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 */
	public IPrincipalList getOwners() throws AclPersistenceException
	{
		final String mn = "getOwners()";
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Returning owners").toString()); // !!!
		// TRACE
		return m_owners;
	}

	/** Checks whether this ACL is locked for persisting changes explicitely.
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * 
	 * @return true if this ACL is locked for persisting changes<br>
	 * false else.
	 */
	public boolean isLocked() throws AclPersistenceException
	{
		final String mn = "isLocked()";
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Returning if ACL is locked").toString()); // !!! TRACE
		return m_databaseConnection.isAclLocked(m_aclID);
	}

	/** Gets the IPrincipal locking this ACL for persisting changes explicitely.
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * 
	 * @return IPrincipal locking the given ACL<br>
	 * null if ACL is not locked
	 */
	public IPrincipal getLockingUser() throws AclPersistenceException
	{
		final String mn = "getLockingUser()";
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Returning locking user").toString()); // !!! TRACE
		// Return the user of the DNC if the ACL is locked otherwise null is
		// returned.
		return m_databaseConnection.getAclLockingUser(m_aclID);
	}

	/** Returns the ACL IDs from all descendants of this ACL that have an ACL
	 * assigned.
	 * 
	 * @param postFix
	 *            postfix of descendant ACL IDs
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * 
	 * @return List with the ACL IDs from all descendants of this ACL that have
	 *         an ACL assigned.
	 */
	public List getDescendantsWithAcl(String postFix)
			throws AclPersistenceException
	{
		final String mn = "getDescendantsWithAcl(String postFix)";

		// first checks
		if (postFix == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"postFix ").append(postFix).toString()); // !!! TRACE
		// return corresponding list directly
		return m_databaseConnection.getDescendantsWithAcl(m_aclID + postFix);
	}

	/** Checks whether the given principal is authorized to modify this ACL.
	 * 
	 * @param principal
	 *            IPrincipal for whom authorization shall be checked
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * 
	 * @return true if principal is authorized to modify the ACL<br>
	 * false else.
	 */
	public boolean isAuthorized(IPrincipal principal)
			throws AclPersistenceException
	{
		final String mn = "isAuthorized(IPrincipal)";

		// first checks
		if (principal == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					" principal: ").append(principal.getUniqueID())
					.toString()); // !!! TRACE

		// check users only
		if (principal instanceof IUser)
		{
			// check owner
			if (isOwner(principal) == true)
			{
				trace.debugT(mn, "Principal is authorized"); // !!!TRACE
				return true;
			}
		}
		trace.debugT(mn, "Principal is not authorized"); // !!!TRACE
		return false;
	}

	/** Adds an entry to the ACL of the current object. After adding, this
	 * object will reflect the new state as well as the added entry.
	 * 
	 * @param caller
	 *            IPrincipal for whom authorization shall be checked
	 * @param aclEntry
	 *            IAclEntry that shall be added to the ACL
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws InvalidClassException
	 *             if aclEntry is not an instance of JDBCAclEntry
	 * @throws IllegalArgumentException
	 * @throws NotAuthorizedException
	 *             if method is not called by owner of ACL
	 * @throws AlreadyAssignedToAclException
	 *             if aclEntry is already assigned to another IAcl
	 * @throws PermissionNotSupportedException
	 *             if permission that is assigned to the entry is not supported
	 *             by ACL
	 * 
	 * @return true if the entry was added to the ACL<br>
	 * false else.
	 */
	public boolean addEntry(IPrincipal caller, IAclEntry aclEntry)
			 throws AclPersistenceException,
			InvalidClassException, NotAuthorizedException,
			AlreadyAssignedToAclException, PermissionNotSupportedException
	{
		final String mn = "addEntry(IPrincipal caller, IAclEntry aclEntry)";

		// first checks
		if (caller == null || aclEntry == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (!(aclEntry instanceof JDBCAclEntry))
		{
			InvalidClassException ice = new InvalidClassException();
			trace.infoT(mn, getAclId(), ice); // !!! TRACE
			throw ice;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"caller ").append(caller.getUniqueID()).append(
					", aclEntryID ").append(((JDBCAclEntry) aclEntry).getID())
					.toString()); // !!! TRACE

		// check isAuthorized
		// no check for locked here
		if (isAuthorized(caller) == false)
		{
			NotAuthorizedException nae = new NotAuthorizedException();
			trace.infoT(mn, getAclId(), nae); // !!! TRACE
			throw nae;
		}

		// check supported permission
		if (isPermissionSupported(aclEntry.getPermission()) == false)
		{
			PermissionNotSupportedException pnse = new PermissionNotSupportedException();
			trace.infoT(mn, getAclId(), pnse); // !!! TRACE
			throw pnse;
		}

		// check non duplicate
		if (m_entries != null)
		{
			IAclEntryListIterator it = m_entries.iterator();
			IAclEntry entry = null;
			while (it.hasNext())
			{
				entry = it.next();
				if (entry.equals(aclEntry))
				{
					trace.debugT(mn, "ACL Entry already existing"); // !!!TRACE
					return false;
				}
			}
		}

		// A null ID from the database means the insert did not happen; the entry is then left
		// without IDs and the cached list unchanged.
		String id = m_databaseConnection.addAclEntry(m_aclID,
				(JDBCAclEntry) aclEntry);
		if (id != null)
		{
			((JDBCAclEntry) aclEntry).setIDs(id, m_aclID);
			// set ACL in entry
			((JDBCAclEntry) aclEntry).setAcl(this);
			// reload data afterwards
			m_entries = m_databaseConnection.getAclEntries(m_aclID);
			setEntriesAcl();

			if (trace.beDebug())
				trace.debugT(mn, "ACL Entry added"); // !!! TRACE
			return true;
		}

		if (trace.beDebug())
			trace.debugT(mn, "ACL Entry could not be added");
		return false;
	}

	/** Removes an entry from the ACL of the current object. After removal the
	 * IDs of the entry are cleared and this object will reflect the new state.
	 * 
	 * @param caller
	 *            IPrincipal for whom authorization shall be checked
	 * @param aclEntry
	 *            IAclEntry that shall be removed from the ACL
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws InvalidClassException
	 *             if aclEntry is not an instance of JDBCAclEntry
	 * @throws IllegalArgumentException
	 * @throws NotAuthorizedException
	 *             if method is not called by owner of ACL
	 * 
	 * @return true if the entry was removed from the ACL<br>
	 * false else.
	 */
	public boolean removeEntry(IPrincipal caller, IAclEntry aclEntry)
			 throws AclPersistenceException,
			InvalidClassException, NotAuthorizedException
	{
		final String mn = "removeEntry(IPrincipal caller, IAclEntry aclEntry)";

		// first checks
		if (caller == null || aclEntry == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (!(aclEntry instanceof JDBCAclEntry))
		{
			InvalidClassException ice = new InvalidClassException();
			trace.infoT(mn, getAclId(), ice); // !!! TRACE
			throw ice;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"caller ").append(caller.getUniqueID()).append(
					", aclEntryID ").append(((JDBCAclEntry) aclEntry).getID())
					.toString()); // !!! TRACE

		// check isAuthorized
		// no check for locked here
		if (isAuthorized(caller) == false)
		{
			NotAuthorizedException nae = new NotAuthorizedException();
			trace.infoT(mn, getAclId(), nae); // !!! TRACE
			throw nae;
		}

		if (!belongsToThisAcl((JDBCAclEntry) aclEntry))
		{
			trace.debugT(mn, "ACL Entry could not be removed"); // !!! TRACE
			return false;
		}

		// The entry's IDs are cleared only after the database removal succeeded, so a failed
		// removal leaves the entry usable.
		if (m_databaseConnection.removeAclEntry((JDBCAclEntry) aclEntry))
		{
			((JDBCAclEntry) aclEntry).clearIDs();
			// reload data afterwards
			m_entries = m_databaseConnection.getAclEntries(m_aclID);
			setEntriesAcl();
			if (trace.beDebug())
				trace.debugT(mn, "ACL Entry removed"); // !!! TRACE
			return true;
		}
		else
		{
			trace.debugT(mn, "ACL Entry could not be removed"); // !!!
			// TRACE
			return false;
		}
	}

	/** Adds an owner to the Acl that control access of this object. After add
	 * this object will reflect the new owners.
	 * 
	 * @param caller
	 *            IPrincipal for whom authorization shall be checked
	 * @param principal
	 *            IPrincipal that shall be added to the ACL as owner
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * @throws NotAuthorizedException
	 *             if method is not called by an authorized caller
	 * 
	 * @return true if the owner was added to the ACL<br>
	 * false else.
	 */
	public boolean addOwner(IPrincipal caller, IPrincipal principal)
			 throws AclPersistenceException,
			NotAuthorizedException
	{
		final String mn = "addOwner(IPrincipal caller, IPrincipal principal)";

		// first checks
		if (caller == null || principal == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"caller ").append(caller.getUniqueID()).append(
					", principal ").append(principal.getUniqueID()).toString()); // !!!
		// TRACE
		// check for rights
		// no check for locked here
		if (isAuthorized(caller) == false)
		{
			NotAuthorizedException nae = new NotAuthorizedException();
			trace.infoT(mn, nae); // !!! TRACE
			throw nae;
		}

		if (m_databaseConnection.addOwner(m_aclID, principal))
		{
			// change already persisted in DB
			// reload data afterwards
			m_owners = m_databaseConnection.getOwners(m_aclID);
			// no change of entries
			if (trace.beDebug())
				trace.debugT(mn, "ACL Owner added"); // !!! TRACE
			return true;
		}
		else
		{
			trace.debugT(mn, "ACL Owner could not be added"); // !!!
			// TRACE
			return false;
		}
	}

	/** Removes an owner from the Acl that control access of this object. After
	 * removal this object will reflect the new owners.
	 * 
	 * @param caller
	 *            IPrincipal for whom authorization shall be checked
	 * @param owner
	 *            IPrincipal that shall be removed from the owners of the ACL
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * @throws NotAuthorizedException
	 *             if method is not called by an authorized caller
	 * @throws LastOwnerException
	 *             if last remaining owner shall be removed
	 * 
	 * @return true if the owner was removed from the ACL<br>
	 * false else.
	 */
	public boolean removeOwner(IPrincipal caller, IPrincipal owner)
			 throws AclPersistenceException,
			NotAuthorizedException, LastOwnerException
	{
		final String mn = "removeOwner(IPrincipal caller, IPrincipal owner)";

		// first checks
		if (caller == null || owner == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"caller ").append(caller.getUniqueID()).append(", owner ")
					.append(owner.getUniqueID()).toString()); // !!! TRACE

		// check for rights
		// no check for locked here
		if (isAuthorized(caller) == false)
		{
			NotAuthorizedException nae = new NotAuthorizedException();
			trace.infoT(mn, getAclId(), nae); // !!! TRACE
			throw nae;
		}

		// Whether removing the last owner raises LastOwnerException is left to the database
		// connection; this method only passes it through.
		if (m_databaseConnection.removeOwner(m_aclID, owner))
		{
			// change already persisted in DB
			// reload data afterwards
			m_owners = m_databaseConnection.getOwners(m_aclID);
			// no change of entries
			if (trace.beDebug())
				trace.debugT(mn, "ACL Owner removed"); // !!! TRACE
			return true;
		}
		else
		{
			trace.debugT(mn, "ACL Owner could not be removed"); // !!!
			// TRACE
			return false;
		}
	}

	/** Checks if principal has the given IAclPermission for this ACL. Returns
	 * true if this is the case, false otherwise.
	 * 
	 * @param principal
	 *            IPrincipal for whom permission shall be checked
	 * @param permission
	 *            AclPermission that shall be checked
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * 
	 * @return true if principal has permission for this ACL<br>
	 * false if principal hasn't permission for this ACL.
	 */
	public boolean checkPermission(IPrincipal principal, IAclPermission permission)
			 throws AclPersistenceException
	{
		final String mn = "checkPermission(IPrincipal principal, IAclPermission permission)";

		// first checks
		if ((principal == null) || (permission == null))
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"principal ").append(principal.getUniqueID()).append(
					", permission ").append(permission.getName()).toString()); // !!!
		// TRACE

		// For handling admnistrative permissions see isOwner()
		if (trace.beDebug())
			trace.debugT(mn, "Perform basicCheckPermission"); // !!!
		// TRACE
		return basicCheckPermission(principal, permission);
	}

	/** Checks if principal has all the given IAclPermissions for this ACL.
	 * Returns true if this is the case, else false even if only a single
	 * permission is not true for this ACL.
	 * 
	 * @param principal
	 *            IPrincipal for whom permissions shall be checked
	 * @param permissions
	 *            Array of AclPermissions that shall be checked
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * 
	 * @return true if principal has permission for this ACL<br>
	 * false if principal hasn't permission for this ACL.
	 */
	public boolean checkPermissions(IPrincipal principal, IAclPermission[] permissions)
		throws AclPersistenceException
	{
		final String mn = "checkPermissions(IPrincipal principal, IAclPermission[] permissions)";

		// first checks
		if (principal == null || permissions == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"principal ").append(principal.getUniqueID()).append(
					", permissions-length ").append(permissions.length)
					.toString()); // !!! TRACE

		// For handling admnistrative permissions see isOwner()
		// Check for each single permission
		for (int i = 0; i < permissions.length; ++i)
		{
			// Stops at the first permission not granted; an empty array returns true.
			if (basicCheckPermission(principal, permissions[i]) == false)
			{
				trace.debugT(mn, "BasicCheckPermission fails"); // !!!TRACE
				return false;
			}
		}
		if (trace.beDebug())
			trace.debugT(mn, "Principal has the specified permission for this ACL"); // !!!TRACE
		return true;
	}

	/** Sets the lock for this ACL explicitely.
	 * 
	 * @param caller
	 *            principal that claims the lock for the ACL.
	 * 
	 * @return true if the lock could be granted to the given caller and the
	 *         caller is authorized to set the lock<br>
	 * false else.
	 */
	public boolean lock(IPrincipal caller) throws AclPersistenceException,
			NotAuthorizedException
	{
		final String mn = "lock(IPrincipal caller)";

		// first checks
		if (caller == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"caller ").append(caller.getUniqueID()).toString()); // !!!
		// TRACE

		// Check if it is authorized to lock the ACL.
		if (isAuthorized(caller) == false)
		{
			NotAuthorizedException nae = new NotAuthorizedException();
			trace.infoT(mn, getAclId(), nae); // !!! TRACE
			throw nae;
		}
		else
		{
			if (trace.beDebug())
				trace.debugT(mn, "Locking ACL"); // !!! TRACE
			// Return result of DNC method.
			return m_databaseConnection.lockAcl(m_aclID, caller);
		}
	}

	/** Removes the lock for this ACL again.
	 * 
	 * @param caller
	 *            principal that claims the unlock. This principal has to be the
	 *            user that locked the ACL.
	 */
	public void unlock(IPrincipal caller) throws AclPersistenceException,
			NotAuthorizedException
	{
		final String mn = "unlock(IPrincipal caller)";

		// first checks
		if (caller == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"caller ").append(caller.getUniqueID()).toString()); // !!!
		// TRACE

		// Receive user currently holding the lock for the given ACL.
		IPrincipal user = m_databaseConnection.getAclLockingUser(m_aclID);

		// If the current user of the ACL equals the parameter user no
		// exception is thrown and the ACL is unlocked.
		if ((user != null) && (caller.equals(user)))
		{
			trace.debugT(mn, "Unlocking ACL"); // !!! TRACE
			// Unlock the ACL using DNC method.
			m_databaseConnection.unlockAcl(m_aclID);
		}
		else
		{
			// Otherwise throw an exception.
			NotAuthorizedException nae = new NotAuthorizedException();
			trace.infoT(mn, getAclId(), nae); // !!! TRACE
			throw nae;
		} // else
	}

	/** Tests if this ACL has descendants with an explicitly assigned ACL.
	 * 
	 * @param postFix
	 *            postfix of descendant ACL IDs
	 * 
	 * @throws AclPersistenceException
	 *             if an unexpected error occurs while testing for ACLs.
	 * @throws IllegalArgumentException
	 * 
	 * @return true if there is at least one descendant with its own ACL<br>
	 * false else.
	 */
	public boolean hasDescendantsWithAcl(String postFix)
			 throws AclPersistenceException
	{
		final String mn = "hasDescendantsWithAcl(String postFix)";

		// first checks
		if (postFix == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"postFix ").append(postFix).toString()); // !!! TRACE

		// Return the result of the DNC method.
		if (trace.beDebug())
			trace.debugT(mn, "Returning descendants"); // !!!
		// TRACE
		return m_databaseConnection.hasDescendantsWithAcl(m_aclID + postFix);
	}

	/** Checks whether current IAcl is identical with the ACL stored in the
	 * underlying persistence layer, based on the change level.
	 * 
	 * @return boolean true if the ACL is up to date<br>
	 * boolean false else.
	 */
	public boolean isUpToDate() throws AclPersistenceException
	{
		final String mn = "isUpToDate()";
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Returning if ACL is up to date").toString()); // !!!
		// TRACE
		return m_databaseConnection.isAclUpToDate(m_aclID, m_changeLevel);
	}

	/** Set the ACL ID of this JDBCAcl and the underlying IAclEntries.
	 * 
	 * @param id
	 *            new id of this ACL
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 */
	protected void setID(String id) throws AclPersistenceException
	{
		final String mn = "setID(String id)";
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"id ").append(id).toString()); // !!!
		// TRACE
		m_aclID = id;
		// set corresponding IDs in IAclEntries
		IAclEntryListIterator entryIterator = m_entries.iterator();
		while (entryIterator.hasNext())
		{
			JDBCAclEntry entry = (JDBCAclEntry) entryIterator.next();
			entry.setIDs(entry.getID(), id);
			// set ACL in entry
			entry.setAcl(this);
		}
		if (trace.beDebug())
			trace.debugT(mn, "Set id"); // !!! TRACE
	}

	/** Gets the change level of this ACL.
	 * 
	 * @return change level as long value
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 */
	protected long getChangeLevel() throws AclPersistenceException
	{
		final String mn = "getChangeLevel()";
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Returning Change level").toString()); // !!!
		// TRACE
		return m_changeLevel;
	}

	/** Reloads the ACL entries and sets the new list in this ACL.
	 */
	protected void reloadAclEntries() throws AclPersistenceException
	{
		final String mn = "reloadAclEntries()";

		// reload data afterwards
		m_entries = m_databaseConnection.getAclEntries(m_aclID);
		// reset entry acl for new list
		setEntriesAcl();
		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Reloaded ACL Entries").toString()); // !!! TRACE

	}

	/** Checks whether the caller has the permission through the first
	 * matching entry of this ACL.
	 * 
	 * @param caller
	 *            IPrincipal for whom permission shall be checked
	 * @param permission
	 *            AclPermission that shall be checked
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * 
	 * @return true if caller has permission for this ACL<br>
	 * false if caller hasn't permission for this ACL.
	 */
	private boolean basicCheckPermission(IPrincipal caller,
			IAclPermission permission) throws AclPersistenceException
	{
		final String mn = "basicCheckPermission(IPrincipal, IAclPermission)";

		// Null checks
		if ((caller == null) || (permission == null))
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		if (trace.beDebug())
			trace.debugT(mn, new StringBuffer().append(getAclId()).append(
					"Checking caller: ").append(caller.getUniqueID()).append(
					" on permission: ").append(permission.toString()).toString());

		// Loop through all IAclEntries until one is found, which contains the
		// permission and the caller fulfills the principal conditions
		IAclEntryListIterator entryIterator = m_entries.iterator();
		while (entryIterator.hasNext())
		{
			IAclEntry listEntry = entryIterator.next();
			IPrincipal listPrincipal = listEntry.getPrincipal();
			// First matching entry decides, so entry order matters: a negative entry before a
			// positive one for the same principal denies, and a positive one first grants.
			// Membership is tested before the permission, so a principal set is queried even for
			// entries carrying other permissions.
			if (containsPrincipal(listPrincipal, caller, listEntry.isNegative())
					&& listEntry.checkPermission(permission))
			{
				// Permission found, check whether it is a negative IAclEntry.
				if (listEntry.isNegative())
				{
					trace.debugT(mn, "ACL Entry is negative"); // !!! TRACE
					return false;
				}
				if (trace.beDebug())
					trace.debugT(mn, "Permission check successful"); // !!!
				// TRACE
				return true;
			}
		}
		// no permission found
		if (trace.beDebug())
			trace.debugT(mn, "Permission check not successful"); // !!!
		// TRACE
		return false;
	}

	/** Checks whether a given IAclPermission is supported.
	 * 
	 * @param permission
	 *            IAclPermission that shall be checked
	 * 
	 * @throws AclPersistenceException
	 *             if error in underlying persistence layer occurs
	 * @throws IllegalArgumentException
	 * 
	 * @return true if permission is supported<br>
	 * false else.
	 */
	private boolean isPermissionSupported(IAclPermission permission)
			 throws AclPersistenceException
	{
		final String mn = "isPermissionSupported(IAclPermission permission)";

		// first checks
		if (permission == null)
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}

		// Receiving a list of all supported permissions for a given object
		// type.
		IAclPermissionList permissions = m_databaseConnection
				.getSupportedPermissions(m_objectType);
		// Loop through all supported permissions to find the given permission.
		IAclPermissionListIterator iterator = permissions.iterator();
		while (iterator.hasNext())
		{
			IAclPermission listPermission = iterator.next();
			// Check the existance of the parameter permission in the
			// permissions list.
			if (listPermission.equals(permission))
			{
				// Permission found, so return true, because the given
				// permission is supported.
				trace.debugT(mn, new StringBuffer().append(getAclId())
						.append("Permission is supported").toString()); // !!!
				// TRACE
				return true;
			} // if
		} // while
		// No permission found and loop is finished: Permission is not supported
		if (trace.beDebug())
			trace.debugT(mn, "Permission is not supported"); // !!!
		// TRACE
		return false;
	}

	/** Checks if a caller equals or is a member of the given principal.
	 * Membership is only checked for callers of type IUser or IGroup and
	 * principals of type IPrincipalSet.
	 * 
	 * @param principal
	 *            IPrincipal the caller should be checked for
	 * @param caller
	 *            IPrincipal that should be checked
	 * @param onFailure
	 *            result if resolving the membership fails
	 * 
	 * @return boolean true if caller is member of the given principal<br>
	 * false else.
	 */
	private boolean containsPrincipal(IPrincipal principal, IPrincipal caller, boolean onFailure)
	{
		final String mn = "containsPrincipal(IPrincipal, IPrincipal)";

		// Null checks
		if ((principal == null) || (caller == null))
		{
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclId(), iae); // !!! TRACE
			throw iae;
		}
		// Check if caller equals principal. If so return true immediatly.
		if (principal.equals(caller) == true)
		{
			trace.debugT(mn, "Principal equals caller"); // !!!TRACE
			return true;
		}
		else
		{
			// If caller is of type IUser or IGroup check for membership
			// within the given principal (if principal is a IPrincipalSet).
			// Direct and indirect membership tests.
			try
			{
				// Membership is only resolved for users and groups against principal sets; any
				// other caller type matches an entry only by equality. The true flag asks for
				// indirect membership as well as direct.
				if (((caller instanceof IUser)
						|| (caller instanceof IGroup))
						&& (principal instanceof IPrincipalSet)
						&& ((IPrincipalSet) principal).isMember(caller
								.getUniqueID(), true))
				{
					if (trace.beDebug())
						trace.debugT(mn, new StringBuffer().append("Caller ")
								.append(caller.getUniqueID()).append(
										" is member of principal ").append(
										principal.getUniqueID()).toString()); // !!!TRACE
					return true;
				}
			}
			catch (Exception exc)
			{
				// A failure while resolving membership is logged and gives onFailure: not a member
				// for owners and positive entries, a member for negative ones, so a backend error
				// narrows access rather than aborting the check.
				trace.warningT(mn, "Exception occurred at checking membership",
						exc);
				return onFailure;
			}
			if (trace.beDebug())
				trace.debugT(mn, new StringBuffer().append("Caller ").append(
						caller.getUniqueID()).append(
						" is not member of principal ").append(
						principal.getUniqueID()).toString()); // !!!TRACE
			return false;
		}
	}

	/** Checks whether the given entry is one of the entries of this ACL.
	 */
	private boolean belongsToThisAcl(JDBCAclEntry aclEntry)
	{
		if (m_entries == null)
			return false;
		IAclEntryListIterator it = m_entries.iterator();
		while (it.hasNext())
		{
			JDBCAclEntry entry = (JDBCAclEntry) it.next();
			if (entry.getID() != null && entry.getID().equals(aclEntry.getID())
					&& entry.equals(aclEntry))
				return true;
		}
		return false;
	}

	/** Sets the ACl in all JDBCAclEntry of m_entries
	 */
	private void setEntriesAcl()
	{
		final String mn = "setEntriesAcl()";
		// Every entry must be a JDBCAclEntry; any other type in the list throws
		// ClassCastException.
		IAclEntryListIterator entryIterator = m_entries.iterator();
		while (entryIterator.hasNext())
		{
			JDBCAclEntry entry = (JDBCAclEntry) entryIterator.next();
			entry.setAcl(this);
		}
		if (trace.beDebug())
			trace.debugT(mn, "ACL Entries set"); // !!! TRACE

	}

	/** Returns the id of the acl for trace.
	 */
	private String getAclId()
	{
		// Builds a prefix for trace text, for example "ACL ID: [x], "; a null ID prints "null" so
		// trace output never fails.
		StringBuffer s = new StringBuffer();
		s.append("ACL ID: [");
		if (m_aclID != null)
			s.append(m_aclID);
		else
			s.append("null");
		s.append("], ");
		return s.toString();
	}

}
