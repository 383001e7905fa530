/*
 * Finds the users whose roles imply a given permission or set of permissions, optionally limited
 * to one trading partner's company, and maps service action IDs to the roles built only from those
 * actions. The public overloads turn the trading partner into a company ID string and pass it
 * down. The private helpers then scan every role in the role factory on each call. For a set of
 * permissions, per-permission results are joined as a union or an intersection.
 */
package com.sap.security.core.role.imp;

import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.IServiceRepository;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.TradingPartnerInterface;

import java.security.Permission;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RoleUtils {
	/**
	 * Version identifier for this class
	 */
	static public final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/RoleUtils.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

	private static final IUMTrace trace =
		InternalUMFactory.getTrace(VERSIONSTRING);

	public static Set getUsersWithPermission(
		Permission perm,
		TradingPartnerInterface tp)
		throws UMException {

		String methodName = "getUsersWithPermission(Permission,TPI)";
		if (trace.bePath()) {
			trace.entering(methodName, new Object[] { perm, tp });
		}

		String companyID = null;
		// A null trading partner leaves companyID null, which turns off the company filter further
		// down.
		if (tp != null) {
			companyID = tp.getPartnerID().toString();
		}
		Set users = getUsersWithPermission(perm, companyID);
		if (trace.bePath()) {
			trace.exiting(methodName, users.size() + " users");
		}
		return users;

	}

	public static Set getUsersWithPermission(
		Set perms,
		TradingPartnerInterface tp,
		boolean allPerms)
		throws UMException {
			String methodName = "getUsersWithPermission(Set,TradingPartner,boolean)";

			if (trace.bePath()) {
				trace.entering(methodName, new Object[] { perms, tp });
			}

			// A null or empty permission set returns an empty set before any role is scanned. This
			// also means the intersection helper never sees an empty set from here.
			if (null == perms || perms.isEmpty()) {
				return new HashSet(); //empty Set
			}

			String companyID = null;
			if (tp != null) {
				companyID = tp.getPartnerID().toString();
			}
			Set userSet =null;

			// allPerms picks an intersection of the per-permission user sets; otherwise their
			// union is returned.
			if (allPerms) { //Return users having all of the permissions
				userSet = getUsersWithAllPermissions(perms, companyID);

			} else { //One of the permissions
				userSet = getUsersWithOnePermission(perms, companyID);
			}

			if (trace.bePath()) {
				trace.exiting(methodName, userSet.size() + " users");
			}
			return userSet;

		}

	/**
	 * Walks all roles, keeps those that PermissionRoles reports as implying perm, and resolves
	 * each member ID of those roles to an IUser through the user factory. Users from several roles
	 * collapse into one HashSet entry according to IUser equality.
	 */
	private static Set getUsersWithPermission(Permission perm, String companyID)
		throws UMException {
			String methodName = "getUsersWithPermission(Permission,String)";
			trace.entering(methodName);

			//get a list of all roles
			IRoleFactory rolefactory = UMFactory.getRoleFactory();
			ISearchResult rolesIter =
				rolefactory.searchRoles(rolefactory.getRoleSearchFilter());

			//obtain the datastructure holding belongs-to relation
			Set userSet = new HashSet();
			//Determine if each role in the system implies the permission argument
			//if so, get the users of each of them and add to the UserSet if they belong to given company
			while (rolesIter.hasNext()) {
				IUserFactory userFactory = UMFactory.getUserFactory();
				IRole role = rolefactory.getRole((String) rolesIter.next());
				if (trace.beDebug()) {
					trace.debugT(
						methodName,
						new StringBuffer().append("Getting the role: ").append(
							role.getUniqueName()).toString());
				}
				if (PermissionRoles.implies(role, perm)) {
					if (trace.beDebug()) {
						trace.debugT(
							methodName,
							new StringBuffer().append("adding role ").append(
								role.getUniqueName()).toString());
					}
					Iterator users;
					try {
						users = role.getUserMembers(true);
					} catch (Exception ex) {
						trace.errorT(methodName, ex.getMessage(), ex);
						// If reading a role's members throws, the users gathered so far are
						// returned and the remaining roles are not examined.
						return userSet;
					}
					while (users.hasNext()) {
						IUser user =
							userFactory.getUser((String) users.next());
						// A user is skipped only when a company is requested, it differs from the
						// user's company, and not (requested ID is empty and user company is
						// null). For example, companyID "" with a null user company keeps the
						// user, "" with "A" skips it, and "A" with "A" keeps it.
						if (companyID != null
							&& (!companyID.equals(user.getCompany()))
							&& (companyID.length() != 0
								|| user.getCompany() != null))
							continue;
						else {
							if (trace.beDebug()) {
								trace.debugT(
									methodName,
									new StringBuffer().append(
										"adding user ").append(
										user.getUniqueName()).toString());
							}
							userSet.add(user);
						}
					}
				}
			}
			trace.exiting(methodName);
			return userSet;
		}

	/**
	 * Union: calls the single-permission scan once per permission, so all roles are read again for
	 * each entry in perms.
	 */
	private static Set getUsersWithOnePermission(Set perms, String companyID)
		throws UMException {
			String methodName = "getUsersWithOnePermission(Set,String)";
			trace.entering(methodName);

			Set userlist = new HashSet();
			for (Iterator perIter = perms.iterator(); perIter.hasNext();) {
				Permission perm = (Permission) perIter.next();
				trace.infoT(
					methodName,
					new StringBuffer().append("Getting Users having Permission: ").append(
						perm.getName()).toString());
				Set newlist = getUsersWithPermission(perm, companyID);
				userlist.addAll(newlist);
			}
			trace.exiting(methodName);
			return userlist;

		}

	/**
	 * Intersection. For example, perms {p1, p2} where p1 yields {a, b} and p2 yields {b, c} gives
	 * {b}. retainAll changes the set returned for the first permission, and that set is built
	 * fresh by each scan.
	 */
	private static Set getUsersWithAllPermissions(Set perms, String companyID)
		throws UMException {
			/*
			Algorithm:
			
			Input:
			SetOfPermissions (To be linked via a AND logic condition)
			CompanyID
			
			Get list of users having the first permission.
			Keep only the users that also have each next permission.
			Returns an empty set if no user has one of the permissions.
				
			*/
			String methodName = "getUsersWithOnePermission(Set,String)";
			trace.entering(methodName);

			Set userlist = null;
			for (Iterator perIter = perms.iterator(); perIter.hasNext();) {
				Permission perm = (Permission) perIter.next();
				trace.infoT(
					methodName,
					new StringBuffer().append("Getting Users having Permission: ").append(
						perm.getName()).toString());
				Set newlist = getUsersWithPermission(perm, companyID);
				// Any permission with no users makes the intersection empty, so the remaining
				// permissions are not scanned.
				if (newlist.isEmpty()){						
					trace.exiting(methodName);
					return new HashSet(); //empty set returned					
				}else{
					if (null == userlist) {
						userlist = newlist;
						continue;
					}
					userlist.retainAll(newlist);
				}
			}
			// userlist stays null only when perms is empty.
			if(null==userlist){
				userlist = new HashSet();
			}
			trace.exiting(methodName);
			return userlist;

		}

	/**
	 * Resolves each action ID through the service repository, then returns the roles whose actions
	 * in that service all belong to the given ones, with at least one of them present. A role's
	 * actions from other services are ignored.
	 */
	public static Iterator heuristicActionsToRolesMapper(
		Iterator actionIDs,
		TradingPartnerInterface tp,
		boolean ignoreNoSuchActionException)
		throws NoSuchActionException, UMException {
		IRoleFactory rfactory = UMFactory.getRoleFactory();
		IServiceRepository repository =
			InternalUMFactory.getServiceRepository();
		HashSet actions = new HashSet();
		IService service = null;
		// get the actions
		while (actionIDs.hasNext()) {
			String actionIDstring = (String) actionIDs.next();
			try {
				IServiceAction sa =
					repository.getServiceActionById(actionIDstring);
				IService tempService = sa.getService();
				// The first resolved action fixes the service. An action from a different service
				// throws UMException, which the NoSuchActionException handler below does not
				// catch.
				if (service == null)
					service = tempService;
				else if (!service.equals(tempService))
					throw new UMException(
						"All action ids must be from the same service");
				actions.add(sa);
			} catch (NoSuchActionException e) {
				// Unknown IDs are either skipped with a warning or reported as a new
				// NoSuchActionException carrying the ID.
				if (ignoreNoSuchActionException) {
					trace.warningT(
						"heuristicActionsToRolesMapper",
						new StringBuffer().append("Action ").append(
							actionIDstring).append(" not found!").toString());
					continue;
				} else {
					trace.debugT("heuristicActionsToRolesMapper", e);
					throw new NoSuchActionException(actionIDstring);
				}
			}
		}
		// now get all roles
		ISearchResult allRoles =
			rfactory.searchRoles(rfactory.getRoleSearchFilter());
		HashSet assignedRoles = new HashSet();
		while (allRoles.hasNext()) {
			IRole role = rfactory.getRole((String) allRoles.next());
			Iterator roleActions = PermissionRoles.getActions(role);
			// includeRole becomes true only after a matching action in the service, and the first
			// action outside the given set forces false and stops the loop. For example, given
			// {X.a}, a role with X.a and Y.b is kept, while a role with X.a and X.c is not.
			boolean includeRole = false;
			while (roleActions.hasNext()) {
				IServiceAction roleAction =
					(IServiceAction) roleActions.next();
				if (!roleAction.getService().equals(service))
					continue;
				if (!actions.contains(roleAction)) {
					//roles contains non-specified actions
					includeRole = false;
					break;
				} else
					includeRole = true;
			}
			//include role if it has ONLY specified actions
			if (includeRole)
				assignedRoles.add(role);
		}
		return assignedRoles.iterator();
	}
}
