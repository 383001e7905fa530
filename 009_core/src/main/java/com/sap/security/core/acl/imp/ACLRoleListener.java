/*
 * Reacts to role events by removing a deleted role's unique ID from ACLs through the ACL manager
 * it was built with; all other role events, such as additions and user or group assignment
 * changes, are ignored.
 */
package com.sap.security.core.acl.imp;

import com.sap.security.api.RoleListener;
import com.sap.security.api.UMException;
import com.sap.security.api.acl.IAclManager;

/**
 *	This class implements the RoleListener. If a role is deleted, it's
 *	deleted from all ACL's.
 */
class ACLRoleListener implements RoleListener {

	/**
	 * Set once by the constructor and read in roleRemoved, so it must be non-null before any role
	 * is removed.
	 */
	private IAclManager aclManager = null;

	public ACLRoleListener(IAclManager aclManager) {
		this.aclManager = aclManager;
	}

	public void roleAdded(String uniqueIDOfRole) throws UMException {
	}

	public void roleRemoved(String uniqueIDOfRole) throws UMException {

		AclManager.trace.infoT("roleRemoved(String)","Deleting role from ACL's: " + uniqueIDOfRole);
		// The role is deleted as a principal, so its entries go wherever that principal appears.
		aclManager.deletePrincipal(uniqueIDOfRole);
	}
	
	public void userAssigned(String uniqueIDOfRole, String uniqueIDOfUser) throws UMException {
	}

	public void userUnAssigned(String uniqueIDOfRole, String uniqueIDOfUser) throws UMException {
	}

	public void groupAssigned(String uniqueIDOfRole, String uniqueIDOfAssignedGroup) throws UMException {
	}

	public void groupUnAssigned(String uniqueIDOfRole, String uniqueIDOfUnAssignedGroup ) throws UMException {
	}
}
