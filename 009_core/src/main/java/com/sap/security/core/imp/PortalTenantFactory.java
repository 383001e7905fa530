package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.DuplicateKeyException;
import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;

/**
 * Methods to manage tenants in the portal. Every tenant is represented by a
 * portal group (UMFactory.getGroupFactory()) in the namespace
 * "$tenant$". This group contains the following further
 * attributes:
 * 
 * <ul>
 *   <li>istenant: "true" marks this group as tenant</li>
 *   <li>isenabled: "true" if this tenant is currently active</li>
 *   <li>abapclient: 3 digit string with associated client in connected ABAP system, e.g. "001"</li>
 * </ul>
 * 
 * All users in this tenant are members of it. The user logon id is composed of
 * the tenant name plus a 
 * '/' character plus the logon id that exists on the portal
 * for this user.
 */										
public class PortalTenantFactory {

	// user management imp trace
	private static IUMTrace mTrace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/PortalTenantFactory.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)");

	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/PortalTenantFactory.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	/** The namespace to identify portal groups as tenants */
	public static final String GROUP_TENANT_NAMESPACE = "$tenant$";

	/** The attribute to identify portal groups as tenants. Must contain the value
	 * "true" */
	public static final String GROUP_TENANT_ATTRIBUTE = "istenant";

	/** The value of the attribute to identify portal groups as tenants */
	public static final String GROUP_TENANT_VALUE = "true";

	/**
	 * A tenant group can be enabled/disabled ("active" and "not active").
	 * The attribute ID for this is "isenabled". A value of "true" means the
	 * tenant is currently active, otherwise it is not active.
	 */
	public static final String GROUP_TENANT_ENABLED_ATTRIBUTE = "isenabled";

	/** The value of the enabled attribute if the tenant is enabled */
	public static final String GROUP_TENANT_ENABLED_VALUE = "true";

	/**
	 * The abap client associated with the tenant in a connected ABAP system.
	 */
	public static final String GROUP_TENANT_ABAP_CLIENT_ATTRIBUTE = "abapclient";


	/** The separator character between tenant name and user logonid */
	public static final char TENANT_SEPARATOR_CHARACTER = '/';

	/** An attributelist to get all groups */
	public static final AttributeList ATTRIBUTE_LIST;
	static {
		ATTRIBUTE_LIST = new AttributeList(false);
		// Read with the group, these give the tenant marker, enabled flag and ABAP client, all in
		// the "$tenant$" namespace.
		ATTRIBUTE_LIST.addAttribute(GROUP_TENANT_NAMESPACE, GROUP_TENANT_ATTRIBUTE, 1);
		ATTRIBUTE_LIST.addAttribute(GROUP_TENANT_NAMESPACE, GROUP_TENANT_ENABLED_ATTRIBUTE, 1);
		ATTRIBUTE_LIST.addAttribute(GROUP_TENANT_NAMESPACE, GROUP_TENANT_ABAP_CLIENT_ATTRIBUTE, 1);
	}

	//
	// ----------------------------------------------------------------------
	//

	/**
	 * Static instances per client
	 */
	private static IPersistenceMap mInstances = new PersistenceMap();
	
	/**
	 * Returns the instance of this class for the current client. Creates the
	 * instance and loads the list of tenants if none exists yet.
	 * 
	 * @return Instance of this class
	 */
	public synchronized static PortalTenantFactory getInstance() {
		
		try {
			// one instance per client
			String client = InternalUMFactory.getClient(); 
			// Instances are kept per client, so each client gets its own tenant lists, loaded once
			// on first use.
			PortalTenantFactory f = (PortalTenantFactory) mInstances.get(client);
			if(f == null) {
				try {
					f = new PortalTenantFactory();
				} catch(UMException umex) {
					// The checked exception from loading the tenant lists is rethrown unchecked,
					// so callers of getInstance need not declare it.
					throw new UMRuntimeException(umex);
				}
				mInstances.put(client, f);
			}
			return f;
		}
		catch(Exception e) {
			throw new UMRuntimeException(e);
		}
	}

	//
	// ----------------------------------------------------------------------
	//
	
	/** The tenant list case-ignore name and the correct real name */
	private IPersistenceMap mTenantRealNameMap;
	
	/** The tenant list case-ignore name and group ID */
	private IPersistenceMap mTenantGroupIdMap;
	
	private IPersistenceMap mGroupIdTenantMap;

	/**
	 * A list of lowercase tenants of active tenants.
	 */
	private IPersistenceCollection mEnabledTenants;
	private IPersistenceCollection mEnabledGroupIds;

	/**
	 * The abap clients of the tenants, by lowercase tenant name and by group ID.
	 */
	private IPersistenceMap mTenantAbapClientMap;
	private IPersistenceMap mGroupIdAbapClientMap;

	//
	// ----------------------------------------------------------------------
	//

	private PortalTenantFactory() throws UMException {
		refreshTenantLists();
	}

	//
	// ----------------------------------------------------------------------
	//

	/** 
	 * Initialize all tenant lists
	 */
	private void refreshTenantLists() throws UMException {

		// Every list is built into a local first and only assigned to the fields once the loop is
		// done, so a reader never sees a half-filled set of maps.
		IPersistenceMap tenantRealNameMap = new PersistenceMap();
		IPersistenceMap tenantGroupIdMap = new PersistenceMap();
		IPersistenceMap groupIdTenantMap = new PersistenceMap();
		IPersistenceCollection enabledTenants = new PersistenceCollection();
		IPersistenceCollection enabledGroupIds = new PersistenceCollection();
		IPersistenceMap tenantAbapClientMap = new PersistenceMap();
		IPersistenceMap groupIdAbapClientMap = new PersistenceMap();

		// Fill all tenant maps/lists

		IPersistenceCollection tenantGroups = getTenantGroups();
		if(tenantGroups != null) {
			Iterator iter = tenantGroups.iterator();
			while(iter.hasNext()) {
				IGroup g = (IGroup)iter.next();
				String uniqueID = ((IPrincipal)g).getUniqueID();
				String tenant = g.getUniqueName();

				String[] values = ((IPrincipal)g).getAttribute(GROUP_TENANT_NAMESPACE, GROUP_TENANT_ENABLED_ATTRIBUTE);
				boolean isEnabled;
				// Only a single value of exactly "true" enables the tenant; a missing,
				// multi-valued or differently spelled attribute leaves it disabled.
				if(values != null && values.length == 1) {
					isEnabled = (GROUP_TENANT_ENABLED_VALUE.equals(values[0]));
				}
				else {
					isEnabled = false;
				}

				values = ((IPrincipal)g).getAttribute(GROUP_TENANT_NAMESPACE, GROUP_TENANT_ABAP_CLIENT_ATTRIBUTE);
				String abapClient;
				// A missing or multi-valued abapclient attribute is treated as having no client.
				if(values != null && values.length == 1) {
					abapClient = values[0];
				}
				else {
					abapClient = null;
				}

				// Map keys are the lowercase tenant name so lookups ignore case, while
				// mTenantRealNameMap keeps the spelling stored on the group.
				tenantRealNameMap.put(tenant.toLowerCase(), tenant);
				tenantGroupIdMap.put(tenant.toLowerCase(), uniqueID);
				// Keyed by group unique ID and keeps the tenant name as stored on the group, not
				// lowercased.
				groupIdTenantMap.put(uniqueID, tenant);

				if(isEnabled) {
					enabledTenants.add(tenant.toLowerCase());
					enabledGroupIds.add(uniqueID);
				}

				// Only a non-empty client is stored; padding on the left to three characters turns
				// "1" into "001" and "42" into "042", and values of three or more characters are
				// kept unchanged.
				if(abapClient != null && !"".equals(abapClient)) {
					// pad the client to 3 digits
					if(abapClient.length() < 3) {
						if(abapClient.length() < 2) {
							abapClient = "00" + abapClient;
						}
						else {
							abapClient = "0" + abapClient;
						}
					}
					tenantAbapClientMap.put(tenant.toLowerCase(), abapClient);
					groupIdAbapClientMap.put(uniqueID, abapClient);
				}
			}
		}

		// And set the maps/lists at last for refresh
		mTenantRealNameMap = tenantRealNameMap;
		mTenantGroupIdMap = tenantGroupIdMap;
		mGroupIdTenantMap = groupIdTenantMap;
		mEnabledTenants = enabledTenants;
		mEnabledGroupIds = enabledGroupIds;
		mTenantAbapClientMap = tenantAbapClientMap;
		mGroupIdAbapClientMap = groupIdAbapClientMap;
	}

	/**
	 * Get all unique IDs of all possible tenant groups.
	 *
	 * @return Collection of all possible IDs of tenant groups.
	 */
	private IPersistenceCollection getTenantGroupIds() throws UMException {

		// Finds the IDs of all groups whose "istenant" attribute equals "true".
		SearchCriteria sc = new SearchCriteria("GRUP");
		sc.addEqualsElement(GROUP_TENANT_NAMESPACE,
							GROUP_TENANT_ATTRIBUTE,
							GROUP_TENANT_VALUE,
							true);
		IPersistenceCollection result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
		return result;
	}

	/**
	 * @return Returns all groups marked as tenant
	 */
	private IPersistenceCollection getTenantGroups() throws UMException {

		IPersistenceCollection ids = getTenantGroupIds();
		if(ids != null) {

			// Get each group with the tenant attributes
			IPersistenceCollection result = new PersistenceCollection();
			Iterator iter = ids.iterator();
			while(iter.hasNext()) {
				String uniqueID = (String)iter.next();
				try {
					// A group that cannot be read is traced and skipped, so one bad group does not
					// stop the other tenants from loading.
					IGroup g = ((GroupFactory)UMFactory.getGroupFactory()).getReadonlyGroup(uniqueID,
																							ATTRIBUTE_LIST);
					result.add(g);
				} catch(UMException umex) {
					if(mTrace.beInfo())
						mTrace.infoT("getTenantGroups", umex);
				}
			}
			return result;
		}
		else {
			// Null is passed on so refreshTenantLists leaves every list empty.
			return null;
		}
	}

	//
	// ----------------------------------------------------------------------
	//

	/**
	 * Resolve the tenant part from the tenant aware ID
	 * 
	 * @param tenantAwareId
	 *            Id to resolve
	 * @return [0] == tenant, [1] plain-id; or just [1] if an invalid tenant is
	 *         given or the id has no tenant part
	 */
	public static String[] splitTenantId(String tenantAwareId) {

		String[] result = new String[2];

		if(tenantAwareId != null) {
			// Only the first separator splits, so "t/a/b" gives tenant "t" and id "a/b".
			int index = tenantAwareId.indexOf(TENANT_SEPARATOR_CHARACTER);
			if(index != -1) {
				String tenant = tenantAwareId.substring(0, index);
				// The prefix counts as a tenant only if it names a known tenant group; "Acme/jdoe"
				// for an existing tenant "ACME" gives ["ACME", "jdoe"], while an unknown prefix
				// leaves the whole string, separator included, as the plain id.
				if(	tenant != null &&
					getInstance().getGroupIdForTenant(tenant) != null
				) {	// That's a tenant, so change it to real tenant name
					result[0] = getInstance().getRealTenantName(tenant);
					result[1] = tenantAwareId.substring(index + 1);
				}
			}
		}
		// With no tenant part result[0] stays null and result[1] is the input unchanged, which may
		// itself be null.
		if(result[0] == null) {
			result[1] = tenantAwareId;
		}

		return result;
	}

	/**
	 * @return <code>true</code> if there are active tenants.
	 *         <code>false</code> if there are no tenants active.
	 */
	public boolean activeTenantsAvailable() {
		// Only tenants marked enabled when the lists were loaded are counted.
		return !mEnabledTenants.isEmpty();
	}

	/**
	 * @param logonId The logon id to search.
	 *                The tenant can be part of the logonid too.
	 * @return The user which is unique with the given logonid unqiue on the given tenant (or any tenant if there
	 *         is no tenant part in the logonid).
	 */
	public IUser getUserByLogonId(String logonId, AttributeList attrlist) throws UMException {

		String[] parts = splitTenantId(logonId);
		
		SearchCriteria sc = new SearchCriteria("UACC");
		sc.addEqualsElement("com.sap.security.core.usermanagement",
							"j_user",
							parts[1],
							false);

		IPersistenceCollection result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
		if(result == null || result.size() == 0) {
			throw new NoSuchUserException("No user with logonid \"" + parts[1] + "\" found.");
		}
		else if(parts[0] == null) {				// No tenant part --> logon id is enough
			// Without a tenant the logon id alone must be unique across all accounts.
			if(result.size() > 1) {
				throw new DuplicateKeyException("User with logonid \"" + parts[1] + "\" is not unique.");
			}
			else {
				return UMFactory.getUserFactory().getUser(UMFactory.getUserAccountFactory().getUserAccount((String)result.iterator().next()).getAssignedUserID(), attrlist);
			}
		}
		else {	// We need to check for the tenant
			// One userid condition is added per matching account; the boolean passed to the
			// constructor decides how these conditions are combined.
			sc = new SearchCriteria(true, "USER");
			Iterator iter = result.iterator();
			while(iter.hasNext()) {
				sc.addEqualsElement("com.sap.security.core.usermanagement",
									"userid",
									iter.next(),
									true);
			}
			
			result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
			if(result == null || result.size() == 0) {
				throw new NoSuchUserException("Accounts with logonid \"" + parts[1] + "\" found, but no assigned users.");
			}
			else {	// Iterate over all users and check if the
					// tenant of the user match the given tenant in the logon id
				String userUniqueId = null;

				Iterator idIter = result.iterator();
				while(idIter.hasNext()) {
					String id = (String)idIter.next();
					// Exactly one matching user may belong to the requested tenant; a second match
					// fails as a duplicate.
					if(userBelongsToTenant(id, parts[0])) {
						if(userUniqueId != null) {
							throw new DuplicateKeyException("User with logonid \"" + parts[1] + "\" is not unique on tenant \"" + parts[0] + "\".");
						}
						userUniqueId = id;
					}
				}

				// If no user belongs to the tenant, userUniqueId is still null here and is passed
				// on as is.
				return UMFactory.getUserFactory().getUser( userUniqueId, attrlist );
			}
		}
	}

	/**
	 * Check if the given user ID is a member of the given tenant named as given
	 * (check only the parent groups)
	 * 
	 * @param uniqueIdOfUser
	 *            The user to be checked
	 * @param tenant
	 *            The tenant to be checked
	 */
	public boolean userBelongsToTenant(String uniqueIdOfUser,
									   String tenant) throws UMException {
		// Parameter checking
		if(	tenant == null ||
			uniqueIdOfUser == null
		) {
			return false;
		}

		try {

			// The user is read without any attributes, since only its parent groups are needed.
			IUser u = ((UserFactory)UMFactory.getUserFactory()).getReadonlyUser(uniqueIdOfUser, null);
			String tenantToCheck = tenant.toLowerCase();
			String existingTenant = null;

			// Each parent group ID is checked against the tenant group map; groups that are not
			// tenants give null and are passed over.
			Iterator iter = u.getParentGroups(true);
			while(iter.hasNext()) {
				String groupId = (String)iter.next();
				existingTenant = (String)mGroupIdTenantMap.get(groupId);
				if(	existingTenant != null &&
					existingTenant.toLowerCase().equals(tenantToCheck)
				) {	
					return true;
				}
			}

			// Nothing found
			return false;
		}
		catch(NoSuchUserException nosuex) {
			// A user that does not exist is traced and reported as not belonging; other exceptions
			// propagate to the caller.
			if(mTrace.beInfo())
				mTrace.infoT("userBelongsToTenant", nosuex);
		}

		// If the user doesn't exist, we say 'false'.
		return false;
	}

	/**
	 * Get the real tenant name for the tenant given ignored case
	 * 
	 * @param tenantIgnoredCase
	 *            The tenant with ignored case to use
	 * @return The real tenant name or <code>null</code> if no such tenant exists
	 */
	public String getRealTenantName(String tenantIgnoredCase) {
		// Throws NullPointerException when given null; unknown tenants give null.
		String result = (String)mTenantRealNameMap.get(tenantIgnoredCase.toLowerCase());
		return result;
	}

	/**
	 * Get the tenant name from the logon id.
	 */
	public String getTenantFromLogonId(String logonId) {
		String[] parts = splitTenantId(logonId);
		return parts[0];
	}

	/**
	 * Get the unique ID of the group defining the given tenant
	 * 
	 * @param tenant
	 *            The tenant name to use
	 * @return The unique ID of the group defining that tenant or
	 *         <code>null</code> if no such tenant exists
	 */
	public String getGroupIdForTenant(String tenant) {
		// Case is ignored through the lowercase key; a null tenant throws NullPointerException.
		return (String)mTenantGroupIdMap.get(tenant.toLowerCase());
	}

	/**
	 * Get the abap client of the tenant in the logon id, or <code>null</code>
	 * if there is none.
	 */
	public String getAbapClientForLogonId(String logonId) {
		String[] parts = splitTenantId(logonId);
		if(parts[0] != null) {
			// The client returned is already padded to three characters, or null if the tenant has
			// none.
			return (String)mTenantAbapClientMap.get(parts[0].toLowerCase());
		}
		else {
			return null;
		}
	}
}
