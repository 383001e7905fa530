/*
 * Represents a role principal backed by a principal databag, held either read-only or as a
 * maintainable copy that commit writes to persistence. The maintenance and internal constructors
 * set mPrepared, which commit requires; the other constructors hand loading to the superclass or
 * wrap an existing databag. On commit, a role with a null unique ID is new: it may get a tenant
 * prefix and namespace attribute, is checked for a name clash, and is created, while an existing
 * role is updated. Both paths run in one distributed transaction, and when the non-global
 * repository is available, member tenants are checked first.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.AttributeValueAlreadyExistsException;
import com.sap.security.api.IGroup;
import com.sap.security.api.IRole;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.RoleAlreadyExistsException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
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
import com.sap.security.core.persistence.datasource.imp.RemoteRolesDataSource;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagMaint;
import com.sap.security.core.persistence.util.DataSourceFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;

public class Role extends AbstractPrincipalSet implements IRole {
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/Role.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

	static final long serialVersionUID = 7470814208608214542L;

	/**
	 * Trace built from VERSIONSTRING; commit uses it to log the expected NoSuchPrincipalException
	 * at debug level.
	 */
	public static final IUMTrace mTrace = InternalUMFactory
			.getTrace(VERSIONSTRING);

	/**
	 * Holds the role's tenant; checkMembers reads it and commit sets it when it prefixes a new
	 * role's unique name.
	 */
	public static final String NAMESPACE_ATTRIBUTE = "namespace_name";

	public static final String LAST_CHANGE_OF_USER_ASSIGNMENT_TIMESTAMP = "lastChangeOfUserAssignmentTimestamp";

	/**
	 * Never stored by callers: getAttribute fills this attribute in from the unique ID prefix on
	 * each read.
	 */
	public static final String IS_REMOTE_PCD_ROLE = "isremotepcdrole";
	public static final String PRODUCER = "producer";
	public static final String PCD_SHORTID = "shortid";
	public static final String REMOTE_PCD_NAME = "remotepcdname";

	/**
	 * Attributes to populate for a normal role: uniquename plus actions from the role namespace,
	 * each added with the value 1.
	 */
	public static AttributeList ROLE_DEFAULT_ATTRIBUTES = new AttributeList(
			false);
	static {
		ROLE_DEFAULT_ATTRIBUTES.addAttribute(
				"com.sap.security.core.usermanagement", "uniquename", 1);
		ROLE_DEFAULT_ATTRIBUTES.addAttribute(
				"com.sap.security.core.role", "actions", 1);
	}

	/**
	 * Remote PCD roles populate only uniquename.
	 */
	public static AttributeList PCD_ROLE_DEFAULT_ATTRIBUTES = new AttributeList(
			false);
	static {
		PCD_ROLE_DEFAULT_ATTRIBUTES.addAttribute(
				"com.sap.security.core.usermanagement", "uniquename", 1);
	}

	public Role(String uniqueID) {
		// Existence is checked by default; the two-argument form with a boolean lets callers skip
		// that check.
		this(uniqueID, true, null);
	}

	public Role(String uniqueID, AttributeList populateAttributes) {
		this(uniqueID, true, populateAttributes);
	}

	public Role(String uniqueID, boolean checkExistence) {
		super(uniqueID, checkExistence, null);
	}

	public Role(String uniqueID, boolean checkExistence,
			AttributeList populateAttributes) {
		super(uniqueID, checkExistence, populateAttributes);
	}

	// Constructor to use for maintenance
	public Role() {
		// The databag starts with a null unique ID, which is what makes commit treat this role as
		// new and create it; the principal type is fixed to ROLE.
		PrincipalDatabagMaint newPrincipal = new PrincipalDatabagMaint(null);
		newPrincipal.setAttributeValues(
				"com.sap.security.core.usermanagement", "PRINCIPAL_TYPE_ATTRIBUTE",
				convertToVector("ROLE"));

		mPrincipalDatabag = newPrincipal;
		// Marks the role as mutable so commit does not throw.
		mPrepared = true;
	}

	// Read-only role on an existing databag
	public Role(IPrincipalDatabag principal) {
		// mPrepared stays unset, so commit on a role built this way throws UMException.
		mPrincipalDatabag = principal;
	}

	// Constructor to be used internally
	public Role(IPrincipalDatabagMaint principalMaint) {
		mPrincipalDatabag = principalMaint;
		// Unlike the read-only constructor, this one allows commit.
		mPrepared = true;
	}

	/**
	 * Has no body; persisting is done by commit.
	 */
	public void save() throws UMException {
	}

	public boolean equals(Object other) {
		if (!(other instanceof IRole))
			return false;

		IRole role = (IRole) other;

		// Equality and hashCode depend only on the unique ID, so a Role equals any IRole
		// implementation with the same ID.
		return mPrincipalDatabag.getUniqueID().equals(role.getUniqueID());
	}

	public int hashCode() {
		return mPrincipalDatabag.getUniqueID().hashCode();
	}

	public java.lang.String[] getAttribute(String namespace, String name) {
		// For isremotepcdrole in the user management namespace, the value is computed before the
		// normal lookup: an ID starting with RemoteRolesDataSource.ROLE_ID_PREFIX adds "true", any
		// other ID adds "false", and a null ID adds nothing.
		if (IS_REMOTE_PCD_ROLE.equals(name)
				&& "com.sap.security.core.usermanagement".equals(namespace)) {
			String uniqueID = mPrincipalDatabag.getUniqueID();
			if (uniqueID != null) {
				if (uniqueID.startsWith(RemoteRolesDataSource.ROLE_ID_PREFIX)) {
					((IInternalPrincipalDatabag) mPrincipalDatabag)
							.addAttributeValue(namespace, name, "true");
				} else {
					((IInternalPrincipalDatabag) mPrincipalDatabag)
							.addAttributeValue(namespace, name, "false");
				}
			}

		}
		return super.getAttribute(namespace, name);
	}

	private void checkMembers() throws UMException {
		// The tenant of the role is used only when the namespace attribute has exactly one value
		// and DataSourceFactory reports that tenant as available; otherwise it stays null for the
		// checks.
		if (PrincipalDatabagFactory.getInstance()
				.isNotGlobalRepositoryAvailable()) {
			String[] namespace = getAttribute(
					"com.sap.security.core.usermanagement", NAMESPACE_ATTRIBUTE);
			String tenantOfRole = null;
			if (namespace != null && namespace.length == 1) {
				tenantOfRole = namespace[0];
			}
			if (tenantOfRole != null) {
				if (!DataSourceFactory.getInstance().isTenantAvailable(tenantOfRole)) {
					tenantOfRole = null;
				}
			}
			IPersistenceCollection vals = null;
			String id = null;
			String tenantOfMemberGroup = null;
			String tenantOfUser = null;
			String uniqueID = mPrincipalDatabag.getUniqueID();

			// Member IDs are read with mode 0 here and with mode 2 below, and both sets go through
			// the same per-member check.
			vals = ((IInternalPrincipalDatabagMaint) mPrincipalDatabag).getValues(
					"com.sap.security.core.usermanagement.relation",
					"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
					0);
			if (vals != null) {
				for (Iterator iter = vals.iterator(); iter.hasNext();) {
					id = (String) iter.next();
					// Users get their tenant from TenantFactory by ID; groups use the single value
					// of their company attribute, or null if it has none or several; IDs with
					// other prefixes are skipped.
					if (id.startsWith("USER")) {
						tenantOfUser = TenantFactory.getInstance().getTenant(id);
						isAllowedTenantCombination(id, uniqueID,
								tenantOfUser, tenantOfRole);
					} else if (id.startsWith("GRUP")) {
						IGroup group = ((GroupFactory) UMFactory.getGroupFactory())
								.getReadonlyGroup(id);
						String[] companyOfMember = group.getAttribute(
								"com.sap.security.core.usermanagement", "company");
						tenantOfMemberGroup = null;
						if (companyOfMember != null && companyOfMember.length == 1) {
							tenantOfMemberGroup = companyOfMember[0];
						}

						isAllowedTenantCombination(id, uniqueID,
								tenantOfMemberGroup, tenantOfRole);
					}
				}
			}

			vals = ((IInternalPrincipalDatabagMaint) mPrincipalDatabag).getValues(
					"com.sap.security.core.usermanagement.relation",
					"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
					2);

			if (vals != null) {
				for (Iterator iter = vals.iterator(); iter.hasNext();) {
					id = (String) iter.next();
					if (id.startsWith("USER")) {
						tenantOfUser = TenantFactory.getInstance().getTenant(id);
						isAllowedTenantCombination(id, uniqueID,
								tenantOfUser, tenantOfRole);
					} else if (id.startsWith("GRUP")) {
						IGroup group = ((GroupFactory) UMFactory.getGroupFactory())
								.getReadonlyGroup(id);
						String[] companyOfMember = group.getAttribute(
								"com.sap.security.core.usermanagement", "company");
						tenantOfMemberGroup = null;
						if (companyOfMember != null && companyOfMember.length == 1) {
							tenantOfMemberGroup = companyOfMember[0];
						}
						isAllowedTenantCombination(id, uniqueID,
								tenantOfMemberGroup, tenantOfRole);
					}
				}
			}
		}
	}

	@Override
	public void commit() throws UMException {
		// Only roles built by the maintenance or internal constructors may be committed.
		if (!mPrepared) {
			String errorMessage = "Maint method commit cannot be used because the role is not mutable!";
			throw new UMException(errorMessage);
		}

		if (mPrincipalDatabag.containsIllegalData()) {
			throw new UMException(
					"Namespaces, attributes and values must not contain leading or trailing spaces.");
		}

		// update PERSISTENCE
		IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
		// Decides create versus update; it must be read before the databag is replaced below.
		boolean isNewRole = mPrincipalDatabag.getUniqueID() == null;
		if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable()) {
			// Runs before the transaction opens, so a member check that throws leaves persistence
			// untouched.
			checkMembers();
		}
		IDistributedTransaction dTrans = null;
		try {
			dTrans = mFactory.createDistributedTransaction();
			if (isNewRole) {
				String uniqueName = getUniqueName();
				if (PrincipalDatabagFactory.getInstance()
						.isNotGlobalRepositoryAvailable()) {
					String[] parts = TenantFactory.splitClientId(uniqueName);
					// No client part in the name: with an adapter for the logged-in user, its
					// tenant, say T1, turns the name admins into T1\admins and sets the namespace
					// attribute to T1.
					if (parts[0] == null) {
						String adapterOfLoggedInUser = TenantFactory
								.getAdapterIdOfLoggedInUser();
						if (adapterOfLoggedInUser != null) {
							String tenant = DataSourceFactory.getInstance()
									.getTenantIdForAdapter(adapterOfLoggedInUser);		
							if (tenant != null) {
								this.setAttribute(
										"com.sap.security.core.usermanagement",
										NAMESPACE_ATTRIBUTE, new String[] { tenant });
								uniqueName = new StringBuffer().append(tenant).append('\\').append(uniqueName).toString();
								this.setUniqueName(uniqueName);
							}
						} else if (TenantFactory.isLoggedInUserServiceProviderAdmin()) {
							String tenant = (String) getTransientAttribute(
									"com.sap.security.core.usermanagement",
									"TENANT");
							if (tenant != null) {
								tenant = DataSourceFactory.getInstance()
										.getNomalizedTenantId(tenant);
								if (tenant != null) {
									this.setAttribute(
											"com.sap.security.core.usermanagement",
											NAMESPACE_ATTRIBUTE,
											new String[] { tenant });
									uniqueName = new StringBuffer().append(tenant).append('\\').append(uniqueName).toString();
									this.setUniqueName(uniqueName);
								}
							}
						}
					} else {
						// An explicit client part is treated as an adapter ID and mapped to its
						// tenant, which replaces it in the rebuilt name.
						String tenant = DataSourceFactory.getInstance()
								.getTenantIdForAdapter(parts[0]);
						this.setAttribute(
								"com.sap.security.core.usermanagement",
								NAMESPACE_ATTRIBUTE, new String[] { tenant });
						uniqueName = new StringBuffer().append(tenant).append('\\').append(parts[1]).toString();
						this.setUniqueName(uniqueName);
					}
				}

				try {
					// Checks the final, possibly prefixed name; a found role aborts, while
					// NoSuchPrincipalException is the expected outcome and is only traced.
					IRole r = UMFactory.getRoleFactory().getRoleByUniqueName(
							getUniqueName());
					if (r != null) {
						throw new UMException("A role with the unique name "
								+ getUniqueName()
								+ " was created on the persistence in the meantime!");
					}
				} catch (NoSuchPrincipalException nspex) {
					if (mTrace.beDebug()) {
						mTrace.debugT("commit", nspex);
					}
				}
				// The returned databag replaces the maintenance one and carries the newly assigned
				// unique ID.
				mPrincipalDatabag = mFactory.createPrincipalDatabag(dTrans,
						(IPrincipalDatabagMaint) mPrincipalDatabag);
			} else {
				mFactory.updatePrincipalDatabag(
						(IPrincipalDatabagMaint) mPrincipalDatabag, dTrans);
			}
			dTrans.commit();
			String uniqueID = mPrincipalDatabag.getUniqueID();
			// After commit, a fresh maintenance databag takes over the persisted data and, for
			// updates, merges in the changed values, leaving the role ready for further edits.
			IInternalPrincipalDatabagMaint clearUpdateDatabag = new PrincipalDatabagMaint(
					uniqueID);
			clearUpdateDatabag
					.assimilatePrincipalDatabag((IInternalPrincipalDatabag) mPrincipalDatabag);
			if (!isNewRole) {
				clearUpdateDatabag
						.mergePrincipalDatabag((IInternalPrincipalDatabagMaint) mPrincipalDatabag);
			}
			mPrincipalDatabag = clearUpdateDatabag;
		} catch (DuplicateKeyException dkex) {
			// The same DuplicateKeyException means a name clash for a new role and a clashing
			// attribute value for an existing one.
			if (isNewRole) {
				throw new RoleAlreadyExistsException(dkex,
						"Role with unique name \"" + getUniqueName()
								+ "\" already exists.");
			} else {
				throw new AttributeValueAlreadyExistsException(dkex);
			}
		} catch (CrossTenantAccessDeniedException ctadeex) {
			// Wraps the persistence-layer exception in the public API type of the same name.
			throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(
					ctadeex);
		} finally {
			if (dTrans != null) {
				// Runs on every path, so a failure before dTrans.commit undoes the transaction's
				// work.
				dTrans.rollback();
			}
		}
		// reset the cached unique name
		mClientAwareUniqueName = null;
	}

  /** Set when assignments kept outside the role's attributes (JACC actions) were changed. */
  private boolean mModifiedExternally;

  /**
   * Marks the role as modified although none of its attributes changed, e.g. after a JACC
   * action assignment (see PermissionRoles).
   */
  public void setModified(boolean modified) {
    // Lets callers flag changes kept outside the databag, which isModified would not otherwise
    // report.
    mModifiedExternally = modified;
  }

  public boolean isModified() {
    // True if either the external flag or the superclass's own change tracking says so.
    return mModifiedExternally || super.isModified();
  }
}
