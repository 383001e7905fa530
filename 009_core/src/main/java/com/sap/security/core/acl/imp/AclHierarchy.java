package com.sap.security.core.acl.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.acl.IAcl;
import com.sap.security.api.acl.IAclEntry;
import com.sap.security.api.acl.IAclHierarchy;
import com.sap.security.api.acl.IAclManager;
import com.sap.security.api.acl.PermissionStatus;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;
import java.util.List;

/**
 * UME implementation of the {@link IAclHierarchy} interface.
 */
public class AclHierarchy implements IAclHierarchy {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/AclHierarchy.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	/** Trace */
	public static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);




	
	private IAclManager manager;

	public AclHierarchy(IAclManager manager) {
		this.manager = manager;
	}

	/**
	 * Determines if the given principal has permission on the ACL
	 * regarding the hierarchy of ACLs.<br>
	 * The hierarchy is defined by an ordered list of Acls.
	 * 
	 * @param	objectIds	List of objectIds. The ordering starts with the
	 * 						top ACL in the hierarchy, going down the hierarchy
	 * 						to the bottom ACL
	 * @param	principal	User or Group
	 * @param	permission	Permission
	 * @return	<tt>true</tt> if given principal has permission, otherwise <tt>false</tt>
	 * @throws	UMException
	 * @see	PermissionStatus
	 */
	public boolean isAllowed(String[] objectIds, IPrincipal principal, String permission) throws UMException {

		// Objects are checked from the top of the hierarchy down; the first explicit allow or deny
		// decides. If no object decides, the result is false, so an empty array also gives false.
		for (int i=0; i<objectIds.length; i++) {
			// Unless the status is IS_ALLOWED, the status is fetched a second time, so each
			// undecided object costs two lookups.
			if (manager.getPermissionStatus(objectIds[i],principal,permission) == PermissionStatus.IS_ALLOWED)
				return true;
			else if (manager.getPermissionStatus(objectIds[i],principal,permission) == PermissionStatus.IS_DENIED)
				return false;
		}
		return false;
	}

	/**
	 * Propagades an existing Acl to its descendants.
	 * It replaces all inherited entries in the descendant ACLs.
	 * 
	 * @param	caller		Calling principal who will issue the method
	 * @param	rootObjectID		ObjectID of the Acl that will be propagated 
	 * @param	childrenObjectIds	ObjectIDss of the Acls that will be replaced
	 * @throws	UMException
	 * @see	IAclEntry#isInherited()
	 */
	public void propagade(IPrincipal caller,String rootObjectID,String[] childrenObjectIds) throws UMException {

		// Get all Acl-Entries of the propagated form, and save it in a new list
		IAcl rootAcl = manager.getAcl(rootObjectID);
		// The root entries are read once before any child is changed, so every child gets the same
		// set of entries.
		List rootAclEntries = rootAcl.getAclEntries();

		// Remove all inherited ACLs (isInherited == true)
		IAcl anAcl;
		IAclEntry anAclEntry;
		
		Iterator iterAclEntries;
		// All children are cleared first; a child listed in childrenObjectIds gets its inherited
		// entries removed before any are added back.
		for (int i=0; i<childrenObjectIds.length; i++) {
			anAcl = manager.getAcl(childrenObjectIds[i]);
			iterAclEntries = anAcl.getAclEntries().iterator();
			while (iterAclEntries.hasNext()) {
				anAclEntry = (IAclEntry)iterAclEntries.next();
				// Only inherited entries are removed; entries set directly on the child stay.
				if (anAclEntry.isInherited()) 
					anAcl.removeAclEntry(caller,anAclEntry);	
			}
		}

		// Add the inherited ACLs again
		IAclEntry rootAclEntry;
		Iterator iterRootAclEntries;
		for (int i=0; i<childrenObjectIds.length; i++) {
			anAcl = manager.getAcl(childrenObjectIds[i]);
			iterRootAclEntries = rootAclEntries.iterator();
			while (iterRootAclEntries.hasNext()) {
				rootAclEntry = (IAclEntry)iterRootAclEntries.next();
				// Every root entry is copied with the inherited flag set to true, including root
				// entries that were inherited themselves. Duplicates return null and are skipped
				// without an error.
				anAcl.createAclEntry(caller,rootAclEntry.getPrincipal(),rootAclEntry.getPermission(),true);
			}
		}

	}

	/**
	 * Throws an exception if isAllowed returns <tt>false</tt>.
	 * 
	 * @param	objectIds		ObjectIds
	 * @param	principal	User or Group
	 * @param	permission		Permission
	 * @throws	UMException
	 */
	public void checkPermission(String[] objectIds,IPrincipal principal,String permission) throws UMException {
		// Turns a false from isAllowed into an exception; a principal with no decision in the
		// hierarchy is therefore also rejected.
		if (!isAllowed(objectIds,principal,permission)) {
			trace.errorT("checkPermission(objectIds, principal, permission)","UMException");
			throw new UMException("Principal has no permission to perform this action.");
		}
	}
}
