/*
 * Provisions and updates local UME user accounts for a SAML2 service provider from values taken
 * out of an assertion. Each call covers profile attributes, direct role and group assignments,
 * saved copies of assertion attributes, a flag that locks backend access, and user mapping
 * attributes copied from a template user. createUser builds and commits a new account, then passes
 * it to updateUserAttributes, which is also the entry point for users that already exist. The role
 * and group lists this code assigns are stored on the user in the maintained-attributes namespace,
 * so the next update removes only assignments that earlier runs made. Most helpers fetch a fresh
 * mutable user through UMFactory, set attributes, then call save and then commit.
 */
package com.sap.security.saml2.sp;

import com.sap.engine.interfaces.security.auth.vuser.ProfileAttribute;
import com.sap.engine.services.security.authentication.umapping.UserMappingService;
import com.sap.engine.services.security.authentication.umapping.UserMappingServiceFactory;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.saml2.cfg.enums.SAML2AuthorizationAttributeOption;
import com.sap.security.saml2.cfg.enums.SAML2UserIDMappingMode;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2AuthorizationAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2TemplateUser;
import com.sap.security.saml2.lib.attributes.AttributeValuePair;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.sp.exception.NameIdMappingFailedException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds only static members and keeps no state between calls: every helper reads the user from UME
 * again and writes its changes straight back.
 */
public class UserMaintenanceService {
	private static final Location LOCATION = Location.getLocation(UserMaintenanceService.class);
	private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");
	
	/**
	 * Namespace where saveAssertionAttributes keeps the last accepted assertion attributes.
	 * equalsAuthorizationAttributes reads it back to decide whether the user must be locked. The
	 * whole namespace is cleared before every save.
	 */
	private static final String UME_NAMESPACE_SAVED_ATTRIBUTED = "com.sap.security.saml2.sp.assertion.attributes";
	/**
	 * Namespace where storeGroupsAndRoles writes the full role and group lists assigned on each
	 * update. readUserRoles and readUserGroups read them on the next update to find what this code
	 * assigned before.
	 */
	private static final String UME_NAMESPACE_MAINTAINED_ATTRIBUTES = "com.sap.security.saml2.sp.maintained.attributes";
	private static final String ROLES_ATTRIBUTE_NAME = "roles";
	private static final String GROUPS_ATTRIBUTE_NAME = "groups";
	
	/**
	 * Clears every modifiable attribute in the two user mapping namespaces. Existing users start
	 * from empty this way, because copyUserMappingInfo only overwrites the names the template user
	 * has. Failures are logged inside removeUserAttributes and not rethrown, so this step cannot
	 * abort an update.
	 */
	static void cleanAttributes(IUser user, SAML2IdentityFederationTrustedIdP persistentConfig) throws Exception {
		removeUserAttributes(user, "$usermapping$");
		removeUserAttributes(user, "$inverse_usermapping$");
		if (LOCATION.beDebug()) {
			LOCATION.debugT("User mapping attributes removed for user: {0}", new Object[]{user.getName()});
		}
	}
		
	/**
	 * Brings a user in line with one login: sets profile attributes, records the wanted roles and
	 * groups, applies only the assignment differences, optionally locks the user, copies template
	 * mapping data and applies default attributes. groups and roles must be non-null because they
	 * are copied into TreeSets. For a new user nothing is removed. For interactive federation the
	 * previous assignments are never removed. Exceptions from UME propagate, and steps already
	 * committed stay committed.
	 */
	static void updateUserAttributes(IUser user, Collection<String> groups, Collection<String> roles, List<ProfileAttribute> profile, List<ProfileAttribute> defaultUserAttributes, boolean newUser, AttributeValues authAttributes, IUser templateUser, SAML2IdentityFederationTrustedIdP persistentConfig, boolean isInteractiveUserFederation) throws Exception {
		Set<String> rolesForRemoving = new TreeSet<String>();
		Set<String> groupsForRemoving = new TreeSet<String>();
		Set<String> rolesForAdding = new TreeSet<String>(roles);
		Set<String> groupsForAdding = new TreeSet<String>(groups);
		Set<String> currentUserRoles = new TreeSet<String>();
		Set<String> currentUserGroups = new TreeSet<String>();
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Roles that needs to be assigned to user: {0} are: {1}", new Object[]{user.getUniqueID(), rolesForAdding});
			LOCATION.debugT("Groups that needs to be assigned to user: {0} are: {1}", new Object[]{user.getUniqueID(), groupsForAdding});
		}
		
		// A freshly created user has no assignments yet, so the current sets stay empty and every
		// wanted role and group ends up being added.
		if (!newUser) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Initial user data:\n{0}", new Object[]{user});
			}
			
			currentUserRoles = getDirectRoles(user);
			currentUserGroups = getDirectGroups(user);
			
			// The previous lists must be read here, before storeGroupsAndRoles overwrites the
			// maintained attributes with the new lists. In the other order, nothing assigned
			// earlier would ever be removed.
			if (!isInteractiveUserFederation) { //interactive federation keeps the old attributes
				cleanAttributes(user, persistentConfig);
				rolesForRemoving.addAll(readUserRoles(user, persistentConfig));
				groupsForRemoving.addAll(readUserGroups(user, persistentConfig));
			}
		}

	
		// With a null or empty profile nothing is written; createUser passes null because it has
		// already set the profile on the new account.
		addProfileAttributes(user, profile);
		// Stores the full wanted sets before the set operations below shrink rolesForAdding and
		// groupsForAdding; toArray copies them, so later changes do not reach the stored values.
		storeGroupsAndRoles(user, groupsForAdding, rolesForAdding);
				
		// Worked example: wanted roles {A,B}, current direct roles {A,C,D}, previously stored
		// {C,E}. Retain gives {C}, since E is no longer assigned. Removing the wanted roles leaves
		// {C}. Adding becomes {A,B} minus {A,C,D} = {B}. So C is removed, B is added, and D stays
		// because this code never recorded it.
		rolesForRemoving.retainAll(currentUserRoles);
		groupsForRemoving.retainAll(currentUserGroups);
		// This must run before rolesForAdding is reduced by currentUserRoles. Otherwise a role
		// that is current, previously stored and still wanted (A above) would no longer be in
		// rolesForAdding, would stay in rolesForRemoving and would be removed.
		rolesForRemoving.removeAll(rolesForAdding);
		groupsForRemoving.removeAll(groupsForAdding);
		rolesForAdding.removeAll(currentUserRoles);
		groupsForAdding.removeAll(currentUserGroups);
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Authorization assigments of user with unique id: {0} is going to be updated with the following changes:\n  role assigments to be removed: {1}\n  role assigments to be added: {2}\n  group assigments to be removed: {3}\n  group assigments to be added: {4}", new Object[]{user.getUniqueID(), rolesForRemoving, rolesForAdding, groupsForRemoving, groupsForAdding});
		}
		
		//from now on, the update is based only on differences
		cleanDirectRoles(user, rolesForRemoving);
		// Removals run before additions. Each removal skips principals whose membership relation
		// is not modifiable, so such an assignment stays in place and only a warning is logged.
		cleanDirectGroups(user, groupsForRemoving);
		// Additions make no modifiability check; a UMException here stops the remaining additions
		// and propagates to the caller.
		addUserToRoles(user, rolesForAdding);
		addUserToGroups(user, groupsForAdding);
		
		// Locking only applies when the trusted IdP configuration asks for it. A new user only
		// gets a baseline of saved attributes and is never locked here, while an existing user is
		// locked only when the attributes differ from what was saved last time.
		if (persistentConfig.isToLockUpdatedUsers()) {
			if (newUser) {
				saveAssertionAttributes(user, authAttributes);	
			} else { // Check if something has changed in the assertion attributes.
				// Lock first, then save, so the saved copy matches the new assertion and the next
				// identical login compares equal and does not lock again.
				if (!equalsAuthorizationAttributes(user, authAttributes)) { 
					temporaryLockUser(user);
					saveAssertionAttributes(user, authAttributes); 
				} else {
					LOCATION.debugT("Authorization attributes for the user are not changed and it will not be locked for backend system access.");
				}
			}
		}
		
		copyUserMappingInfo(templateUser, user); // perform only if templateUser != null
		// This runs after addProfileAttributes, so a default attribute with the same namespace and
		// name overwrites the profile value written earlier.
		addDefaultAttributes(user, defaultUserAttributes);
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Default attributes successfully updated: \n{0}", new Object[]{defaultUserAttributes});
		}
	}
	
	/**
	 * Collects the role IDs returned by getRoles(false) into a sorted set; updateUserAttributes
	 * uses it as the current state for computing differences.
	 */
	private static Set<String> getDirectRoles(IUser user) {
		Set<String> result = new TreeSet<String>();
		
		Iterator directRoles = user.getRoles(false);
		while (directRoles.hasNext()) {
			String roleid = (String)directRoles.next();
			result.add(roleid);
		}
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Currently assigned direct roles of user: {0} are: {1}", new Object[]{user.getUniqueID(), result});
		}
		
		return result;
	}
	
	/**
	 * Same as getDirectRoles but for parent groups from getParentGroups(false); the result is
	 * compared against the stored and wanted group sets.
	 */
	private static Set<String> getDirectGroups(IUser user) {
		Set<String> result = new TreeSet<String>();
		
		Iterator directGroups = user.getParentGroups(false);
		while (directGroups.hasNext()) {
			String groupid = (String)directGroups.next();
			result.add(groupid);
		}
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Currently assigned direct groups of user: {0} are: {1}", new Object[]{user.getUniqueID(), result});
		}
		
		return result;
	}
	
	/**
	 * Removes the user from each listed role, but only for roles the user still holds. Roles in
	 * the set that are no longer assigned are skipped silently. A null or empty set returns before
	 * any UME call.
	 */
	private static void cleanDirectRoles(IUser user, Set<String> roles) throws UMException {
		if (roles == null || roles.isEmpty()) {
			return;
		}

		String userUniqueID = user.getUniqueID();
		
		Iterator directRoles = user.getRoles(false);
		while (directRoles.hasNext()) {
			String roleid = (String)directRoles.next();
			
			if (roles.contains(roleid)) {
				// Asks whether the role's membership relation attribute may be changed. If not,
				// the assignment is kept and a warning is logged instead of an exception being
				// thrown.
				boolean canDeleteRole = UMFactory.getPrincipalFactory().isPrincipalAttributeModifiable(roleid, 
																											"com.sap.security.core.usermanagement.relation",
																											"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
				
				if (canDeleteRole) {
					UMFactory.getRoleFactory().removeUserFromRole(userUniqueID,
																											roleid);
				}
				else {
					if (LOCATION.beWarning()) {
						LOCATION.warningT("Role: {0} is not modifiable and its assigments cannot be removed for user: {1}", new Object[]{roleid, userUniqueID});
					}
				}
			}
		}
	}
	
	/**
	 * Group counterpart of cleanDirectRoles: it iterates the user's current parent groups and
	 * removes only those in the set whose membership relation is modifiable.
	 */
	private static void cleanDirectGroups(IUser user, Set<String> groups) throws UMException {
		if (groups == null || groups.isEmpty()) {
			return;
		}

		String userUniqueID = user.getUniqueID();
		
		Iterator directGroups = user.getParentGroups(false);
		while (directGroups.hasNext()) {
			String groupid = (String)directGroups.next();
			
			if (groups.contains(groupid)) {
				boolean canDeleteGroup = UMFactory.getPrincipalFactory().isPrincipalAttributeModifiable(groupid,
 																								"com.sap.security.core.usermanagement.relation",
																								"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
				
				if (canDeleteGroup) {
					UMFactory.getGroupFactory().removeUserFromGroup(user.getUniqueID(), 
																										groupid);
				}
				else {
					if (LOCATION.beWarning()) {
						LOCATION.warningT("Group: {0} is not modifiable and its assigments cannot be removed for user: {1}", new Object[]{groupid, userUniqueID});
					}
				}
			}
		}
	}
	
	/**
	 * Adds the user to each role in sorted order. A null or empty set does nothing. The first
	 * UMException stops the loop, leaving earlier additions in place.
	 */
	private static void addUserToRoles(IUser user, Set<String> roles) throws UMException {
		if (roles == null || roles.isEmpty()) {
			return;
		}
		
		for (String roleId : roles) {
			UMFactory.getRoleFactory().addUserToRole(user.getUniqueID(), 
																											roleId);
		}
	}
	
	/**
	 * Group counterpart of addUserToRoles, with the same early return and the same stop on the
	 * first UMException.
	 */
	private static void addUserToGroups(IUser user, Set<String> groups) throws UMException {
		if (groups == null || groups.isEmpty()) {
			return;
		}
		
		for (String groupId : groups) {
			UMFactory.getGroupFactory().addUserToGroup(user.getUniqueID(), 
																										groupId);
		}
	}
	
	/**
	 * A one-element array whose only string has length zero. It is stored in place of an empty
	 * list so the maintained attribute exists even when nothing is assigned. readUserRoles and
	 * readUserGroups then take it as "assigned nothing" rather than "never recorded".
	 */
	private static final String[] MARKER = {""};
	
	
	/**
	 * Overwrites both maintained attributes on a mutable copy of the user and persists them with
	 * save followed by commit. A null or empty collection is stored as MARKER, so a later read
	 * always finds a value written by this method.
	 */
	private static void storeGroupsAndRoles(IUser user, Collection<String> groups, Collection<String> roles) throws UMException {
		IUserFactory uf = UMFactory.getUserFactory();
		IUserMaint um = uf.getMutableUser(user.getUniqueID());
		
		String[] groupsArray = new String[0];
		if (groups!=null){
			groupsArray = groups.toArray(groupsArray);
		}
		
		if (groupsArray.length == 0) {
			groupsArray = MARKER;
		}
		
		
		String[] rolesArray = new String[0];
		if (roles!=null){
			rolesArray = roles.toArray(rolesArray);
		}
		
		if (rolesArray.length == 0) {
			rolesArray = MARKER;
		}
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Stored set groups for user {0}:\n {1}", new Object[]{user.getUniqueID(), Arrays.toString(groupsArray)});
		}
		um.setAttribute(UME_NAMESPACE_MAINTAINED_ATTRIBUTES, GROUPS_ATTRIBUTE_NAME, groupsArray);
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Stored set roles for user {0}:\n {1}", new Object[]{user.getUniqueID(), Arrays.toString(rolesArray)});
		}
		um.setAttribute(UME_NAMESPACE_MAINTAINED_ATTRIBUTES, ROLES_ATTRIBUTE_NAME, rolesArray);
		
		um.save();
		um.commit();	
	}
	
	/**
	 * Returns the roles an earlier update assigned. If the maintained attribute is missing or
	 * empty, the user was never recorded, so the method falls back to every role the configuration
	 * could assign: the default creation roles plus the names of each assertion-based
	 * authorization of type ROLE. Since updateUserAttributes intersects this with the current
	 * roles, any such role the user holds becomes a candidate for removal.
	 */
	private static Set<String> readUserRoles(IUser user, SAML2IdentityFederationTrustedIdP persistentConfig) {
		HashSet<String> rolesSet = new HashSet<String>();
		String[] roles = user.getAttribute(UME_NAMESPACE_MAINTAINED_ATTRIBUTES, ROLES_ATTRIBUTE_NAME);
		
		if (roles == null || roles.length == 0) {
			LOCATION.debugT("This user was not updated by the latest SAML2 implementation");
			rolesSet.addAll(persistentConfig.getDefaultRolesForUserCreation());
			Collection<SAML2AuthorizationAttributeTrustedIdP> attributes = persistentConfig.getAssertionBasedAuthorizations();
			for (SAML2AuthorizationAttributeTrustedIdP attribute: attributes){
				if (SAML2AuthorizationAttributeOption.ROLE.equals(attribute.getAuthorizationType())){
					rolesSet.addAll(attribute.getAuthorizationNames());
				}
			}
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Roles that are possible to be assigned to user: {0}, according to the SAML2 configuration are: {1}", new Object[]{user.getUniqueID(), rolesSet});
			}
		}
		else {
			LOCATION.debugT("User was updated by the latest SAML2 implementation");
			
			// Only an array holding exactly one zero-length string, the MARKER, means an empty
			// list. For example {"", "R1"} is read as both entries.
			if (roles.length != 1 || roles[0].length() != 0) {
				for (String role: roles) {
					rolesSet.add(role);
				}
			}
			
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Roles that was previously assigned to user: {0} are: {1}", new Object[]{user.getUniqueID(), rolesSet});
			}
		}	
		return rolesSet;
	}
	
	/**
	 * Group counterpart of readUserRoles: it uses the stored group list, or, for users never
	 * recorded, the default creation groups plus all GROUP-type assertion-based authorization
	 * names.
	 */
	private static Set<String> readUserGroups(IUser user, SAML2IdentityFederationTrustedIdP persistentConfig) {
		HashSet<String> groupsSet = new HashSet<String>();
		String[] groups = user.getAttribute(UME_NAMESPACE_MAINTAINED_ATTRIBUTES, GROUPS_ATTRIBUTE_NAME);
		
		if (groups == null || groups.length == 0) {
			LOCATION.debugT("This user was not updated by the latest SAML2 implementation");
			
			groupsSet.addAll(persistentConfig.getDefaultGroupsForUserCreation());
			Collection<SAML2AuthorizationAttributeTrustedIdP> attributes = persistentConfig.getAssertionBasedAuthorizations();
			for (SAML2AuthorizationAttributeTrustedIdP attribute: attributes){
				if (SAML2AuthorizationAttributeOption.GROUP.equals(attribute.getAuthorizationType())){
					groupsSet.addAll(attribute.getAuthorizationNames());
				}
			}
			
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Groups that are possible to be assigned to user: {0}, according to the SAML2 configuration are: {1}", new Object[]{user.getUniqueID(), groupsSet});
			}
		}
		else {
			LOCATION.debugT("User was updated by the latest SAML2 implementation");
			
			if (groups.length != 1 || groups[0].length() != 0) {
				for (String group: groups) {
					groupsSet.add(group);
				}
			}
			
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Groups that was previously assigned to user: {0} are: {1}", new Object[]{user.getUniqueID(), groupsSet});
			}
		}
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("All groups for removing: {0}", new Object[]{groupsSet});
		}
		
		return groupsSet;
	}
	
	/**
	 * Copies both user mapping namespaces from the template to the user. A null template does
	 * nothing. A UMException is traced and logged but not rethrown, so login continues without
	 * mapping data; if it happens during the second namespace, the first one has already been
	 * committed.
	 */
	static void copyUserMappingInfo(IUser templateUser, IUser user) {
		if (templateUser != null) {
			try {
				// perform attribute based user mapping
				copyUserAttributes(templateUser, user, "$usermapping$");
				copyUserAttributes(templateUser, user, "$inverse_usermapping$");
				
				if (LOCATION.beDebug()) {
					LOCATION.debugT("User mapping information successfully copied from template user [{0}] to automatically created user [{1}].",
													new Object[]{templateUser.getName(), user.getName()});
				}
			} catch (UMException e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Could not update user mapping information for backend system access.", e);
				SimpleLogger.log(Severity.ERROR,
												 CATEGORY, 
												 LOCATION, 
												 "ASJ.saml20_sp.000094",
												 "Service Provider could not replicate user mapping information for backend system access from template user. Reason: {0}", 
												 new Object[]{e.getMessage()});
			}
		}
	}
	
	/**
	 * For each attribute name the source has in the namespace, copies the value onto the
	 * destination, replacing any value of the same name. Destination attributes the source lacks
	 * are left untouched. Changes are persisted once after the loop.
	 */
	private static void copyUserAttributes(IUser src, IUser dst, String namespace) throws UMException {
		IUserFactory uf = UMFactory.getUserFactory();
		IUserMaint um = uf.getMutableUser(dst.getUniqueID());
		
		String[] attributes = src.getAttributeNames(namespace);
		for(String attributeName : attributes){
			
			String type = src.getAttributeType(namespace,attributeName);
			
			// Attributes typed "Byte" (any letter case) are copied as binary values; every other
			// type goes through the string-array accessors.
			if ("Byte".equalsIgnoreCase(type)){ //binary attribute
				byte[] attributeValue = src.getBinaryAttribute(namespace, attributeName);
				um.setBinaryAttribute(namespace, attributeName, attributeValue);
			} else { //string attribute
				String[] attributeValue = src.getAttribute(namespace, attributeName);
				um.setAttribute(namespace, attributeName, attributeValue);
			}
		}
		
		um.save();
		um.commit();
	}
	
	/**
	 * Clears every attribute in the namespace that UME reports as modifiable, by setting it to
	 * null. Attributes that are not modifiable, or that already read as null, are left alone. A
	 * UMException is traced as a warning and swallowed, so callers carry on with whatever was
	 * already cleared.
	 */
	private static void removeUserAttributes(IUser user, String namespace) {
		try {
			IUserFactory uf = UMFactory.getUserFactory();
			IUserMaint um = uf.getMutableUser(user.getUniqueID());		
			
			String[] attributes = user.getAttributeNames(namespace);
			
			// Nothing is saved when the namespace has no attributes; otherwise save and commit run
			// even if every attribute was skipped.
			if (attributes.length != 0) {
				for(String attributeName : attributes){
					if (UMFactory.getPrincipalFactory().isPrincipalAttributeModifiable(user, namespace, attributeName)) {
						// The core user management namespace is never cleared here, even when its
						// attributes are modifiable.
						if (!"com.sap.security.core.usermanagement".equals(namespace)) {
							String[] attr = um.getAttribute(namespace, attributeName);
							if (attr != null) {
								um.setAttribute(namespace, attributeName, (String[])null);
							}
						}
					}
				}
				
				um.save();
				um.commit();
			}
			
		} catch (UMException e) {
			LOCATION.traceThrowableT(Severity.WARNING, "Could not remove user attributes.", e);
		}
	}
	

	/**
	 * Creates and commits a new UME user for a login that did not match an existing account, then
	 * runs updateUserAttributes on it as a new user. The logon ID comes from the mapping mode.
	 * Throws SAML2Exception for modes other than LOGON_ID, USER_ATTRIBUTE and EMAIL. profile must
	 * be non-null because it is iterated directly.
	 */
	static IUser createUser(String spName, 
                                LoginResult loginResult, 
                                Collection<String> groups, 
                                Collection<String> roles, 
                                List<ProfileAttribute> profile, 
                                AttributeValues authAttributes, 
                                List<ProfileAttribute> defaultUserAttributes,
                                IUser templateUser,
                                SAML2IdentityFederationTrustedIdP persistentConfig) throws Exception {
	
		String logonId = null;
		
		
		// In LOGON_ID mode the filtered value from the assertion becomes the logon ID itself.
		if (SAML2UserIDMappingMode.LOGON_ID.equals(persistentConfig.getUserIDMappingMode())) {
			logonId = loginResult.getFilteredValue();
		} else if (SAML2UserIDMappingMode.USER_ATTRIBUTE.equals(persistentConfig.getUserIDMappingMode()) ||
							 SAML2UserIDMappingMode.EMAIL.equals(persistentConfig.getUserIDMappingMode()	)) {
			// The logon ID comes from the UME security policy, and every character that is not a
			// letter or digit is then replaced with an underscore. For example "ab-c.1" becomes
			// "ab_c_1".
			logonId = UMFactory.getSecurityPolicy().generateLogonId(); 
			
			StringBuffer sb = new StringBuffer(logonId);
			for (int i=0; i<sb.length(); i++) {
				if (!Character.isLetterOrDigit(sb.charAt(i))) {
					sb.setCharAt(i, '_');
				}
			}
			logonId=sb.toString();
		} else {
			if (LOCATION.beInfo()) {
  			LOCATION.infoT("Automatic user creation is not possible for mapping mode: [{0}] of configuration [{1}] for trusted idp {2}", 
							 	new Object[]{persistentConfig.getUserIDMappingMode(), persistentConfig, loginResult.getIdpName()});
  		}
			
			throw new SAML2Exception("Automatic user creation is not possible for mapping mode:" + persistentConfig.getUserIDMappingMode());
		}
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Generated logon ID for newly created user: [{0}]", new Object[]{logonId}); 
		}
		
		//create user
		IUserFactory uf = UMFactory.getUserFactory();
		// The new user object is not persisted until commitUser below; its last name is set to the
		// logon ID.
		IUserMaint um = uf.newUser(logonId);
		um.setLastName(logonId);
		
		// Profile attributes go onto the new user directly, values in list order. This is why
		// updateUserAttributes later receives null instead of the profile.
		for (ProfileAttribute attr : profile) {
			um.setAttribute(attr.getNamespace(), attr.getName(), attr.getValues().toArray(new String[attr.getValues().size()]));
		}
		
		// In USER_ATTRIBUTE and EMAIL modes the logon ID is generated, so the assertion value is
		// stored in the federating attribute instead. That attribute is the configured UME
		// attribute, or email in the core namespace. It is added as a value rather than replacing
		// existing values.
		if (SAML2UserIDMappingMode.USER_ATTRIBUTE.equals(persistentConfig.getUserIDMappingMode()) ||
				SAML2UserIDMappingMode.EMAIL.equals(persistentConfig.getUserIDMappingMode()	)) {
			String federatingAttributeName = null;
			String federatingAttributeNamespace = null;
			if (SAML2UserIDMappingMode.USER_ATTRIBUTE.equals(persistentConfig.getUserIDMappingMode())) {
				federatingAttributeName = persistentConfig.getUMEAttributeName();
				federatingAttributeNamespace = ServiceProviderUtil.resolveNamespace(persistentConfig.getUMEAttributeNamespace());
			} else {
				federatingAttributeName = "email";
				federatingAttributeNamespace = "com.sap.security.core.usermanagement";
			}
			um.addAttributeValue(federatingAttributeNamespace,
		              federatingAttributeName,
		              loginResult.getFilteredValue());
		}


		// Records which service provider and which identity provider created the account, each as
		// a single-value attribute.
		um.setAttribute("com.sap.security.saml2.sp", "ServiceProvider", new String[] {spName});
		um.setAttribute("com.sap.security.saml2.sp", "IdentityProvider", new String[] {loginResult.getIdpName()});
		
		// The account has its password disabled.
		IUserAccount uacc = UMFactory.getUserAccountFactory().newUserAccount(logonId);
		uacc.setPasswordDisabled();
		
		// The user and the account are committed together; only after this can the user be looked
		// up by logon ID.
		uf.commitUser(um, uacc);
		
		//get saved user with unique ID
		UserMappingService userMappingService = getUserMappingService();
		// Reloads the committed user through the user mapping service so later steps work on the
		// persisted principal and its unique ID, not on the unsaved maintenance object.
		IUserAccount userAccount = userMappingService.getUserByLogonId(logonId);
		IUser user = userAccount.getAssignedUser();
		
		//update user attributes
		updateUserAttributes(user, groups, roles, null, defaultUserAttributes, true, authAttributes, templateUser, persistentConfig, false);
	
		SimpleLogger.log(Severity.INFO,
				 CATEGORY, 
				 LOCATION, 
				 "ASJ.saml20_sp.000077",
				 "Service Provider has successfully created persistent user account for Subject Name ID [{0}] received from Identity Provider [{1}]: \n{2}", 
				 new Object[]{loginResult.getPrincipalNameId(), loginResult.getIdpName(), user});
		
		return user;
	}
	
	
	/**
	 * Stores the persistent Name ID as the only value of the configured UME attribute on the user
	 * found by logon ID, replacing any previous value. It throws NameIdMappingFailedException when
	 * no attribute name is configured, or wraps any failure during lookup or saving.
	 */
	static void setPersistentAttribute(SAML2TrustedIdP trustedIdP, 
																		 SAML2IdentityFederationTrustedIdP identityFederationTrustedIdP,
																		 String localUser,  
																		 String NameId) throws NameIdMappingFailedException {
		String umeAttributeName = identityFederationTrustedIdP.getUMEAttributeName();
		String umeAttributeNS = ServiceProviderUtil.resolveNamespace(identityFederationTrustedIdP.getUMEAttributeNamespace());
		// A null or zero-length attribute name is rejected with an error log and an exception
		// before any user lookup is done.
		if ((umeAttributeName == null) ||
			  (umeAttributeName.length() == 0)){
			SimpleLogger.log(Severity.ERROR,
					 CATEGORY, 
					 LOCATION, 
					 "ASJ.saml20_sp.000076",
					 "Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it does not have UME attribute configured for persistent federation.", 
					 new Object[]{NameId, trustedIdP.getName()});
			throw new NameIdMappingFailedException("UME attribute is not configured in the Name ID Format Persistent configuration for trusted IdP: " + 
																						 trustedIdP.getName());
		}
		if (LOCATION.beDebug()){
			LOCATION.debugT("Configured UME attribute name for persistent Name ID Format is: {0}", new Object[]{umeAttributeName}); 
		}
		if (LOCATION.beDebug()){
			LOCATION.debugT("Configured UME attribute namespace for persistent Name ID Format is: {0}", new Object[]{umeAttributeNS}); 
		}
		try {
			UserMappingService userMappingService = getUserMappingService();
			IUserAccount userAccount = userMappingService.getUserByLogonId(localUser);
			IUser iUser = userAccount.getAssignedUser();
			IUserMaint um = UMFactory.getUserFactory().getMutableUser(iUser.getUniqueID());
			um.setAttribute(umeAttributeNS, umeAttributeName, new String[]{NameId});
			um.save();
			um.commit();
			if (LOCATION.beDebug()){
				LOCATION.debugT("Subject Name ID [{0}] successfully persisted in the UME as attribute of user [{1}].", new Object[]{NameId, localUser}); 
			}
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not set user persistent attribute.", e);
			SimpleLogger.log(Severity.ERROR,
											 CATEGORY, 
											 LOCATION, 
											 "ASJ.saml20_sp.000075",
											 "Service Provider could not federate the Subject Name ID [{0}] received from Identity Provider [{1}] with local user account because it could not set persistent attribute [{2}] for user account [{3}].", 
											 new Object[]{NameId, trustedIdP.getName(), umeAttributeName, localUser});
			// The cause is kept in the thrown exception, and the full stack trace has already gone
			// to the trace log.
			throw new NameIdMappingFailedException("Could not set user persistent attribute.", e);
		}
	}
	
	/**
	 * True when at least one element is non-null. For example [null, "x"] gives true, while [null,
	 * null] and an empty list give false.
	 */
	private static boolean hasValidElement(List<String> values) {
		for (String value : values) {
			if (value != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes each profile attribute that has at least one non-null value, replacing the stored
	 * value. Attributes without such a value are skipped with a warning, so their old value stays.
	 * A null or empty profile makes no UME call.
	 */
	private static void addProfileAttributes(IUser user, List<ProfileAttribute> profile) throws UMException {
		if (profile != null && profile.size() > 0) {
			IUserFactory uf = UMFactory.getUserFactory();
			IUserMaint um = uf.getMutableUser(user.getUniqueID());
			
			for (ProfileAttribute attr : profile) {
				List<String> values = attr.getValues();
				
				if (values != null && !values.isEmpty() && hasValidElement(values)) {
					String[] attributeValue = values.toArray(new String[values.size()]);
					um.setAttribute(attr.getNamespace(), attr.getName(), attributeValue);
				} else {
					// The attribute is attempted to be updated but no values were provided in the assertion.
					// Log a warning message.
					SimpleLogger.log(Severity.WARNING,
							 CATEGORY, 
							 LOCATION, 
							 "ASJ.saml20_sp.000048",
							 "User attribute not set because it does not have any valid values: name = {0}, values = {1}", new Object[]{attr.getName(), values});
				}
			}
	
			// Save and commit run whenever the profile is non-empty, even if every attribute was
			// skipped.
			um.save();
			um.commit();
		}
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Profile attributes for user: {0} are updated: \n{1}", new Object[]{user.getUniqueID(), profile});
		}
	}

	/**
	 * Writes default attributes, replacing any stored value with the same namespace and name.
	 * Entries with a null or empty value list are skipped with a warning; unlike
	 * addProfileAttributes, no check for non-null elements is made.
	 */
	private static void addDefaultAttributes(IUser user, List<ProfileAttribute> defaultAttributes) throws UMException {
		if (defaultAttributes != null && defaultAttributes.size() > 0) {
			IUserFactory uf = UMFactory.getUserFactory();
			IUserMaint um = uf.getMutableUser(user.getUniqueID());
			
			for (ProfileAttribute attr : defaultAttributes) {
				List<String> value = attr.getValues();
				if (value != null && !value.isEmpty()) {
					um.setAttribute(attr.getNamespace(), attr.getName(), value.toArray(new String[0]));
				} else {
					SimpleLogger.log(Severity.WARNING,
							 CATEGORY, 
							 LOCATION, 
							 "ASJ.saml20_sp.000048",
							 "User attribute not set because it does not have any valid values: name = {0}, values = {1}", new Object[]{attr.getName(), value});
				}
			}
	
			um.save();
			um.commit();
		}
	}	
	
	/**
	 * Replaces the saved assertion attributes with the current ones, so names missing from the new
	 * assertion do not linger from an earlier login. If authAttributes is null or empty, the
	 * namespace is only cleared.
	 */
	static void saveAssertionAttributes(IUser user, AttributeValues authAttributes) throws UMException {
		// First, remove all previously saved assertion attributes.
		removeUserAttributes(user, UME_NAMESPACE_SAVED_ATTRIBUTED); 
		
		// Then, save new attributes in the UME.
		if (authAttributes != null && !authAttributes.keySet().isEmpty()) {
			// The clearing above has already committed its own changes, so a failure in this block
			// leaves the namespace empty rather than holding the old values.
			IUserFactory uf = UMFactory.getUserFactory();
			IUserMaint um = uf.getMutableUser(user.getUniqueID());
			
			Set<String> names = authAttributes.keySet();
			for (String attributeName : names) {
				AttributeValuePair pair = authAttributes.get(attributeName);
				List<String> values = pair.getValuesAsStrings();
				
				// The same rule as in equalsAuthorizationAttributes: only attributes with at least
				// one non-null value are stored, so a later comparison of an unchanged assertion
				// gives true.
				if (values != null && !values.isEmpty() && hasValidElement(values)) {
					String[] attributeValue = values.toArray(new String[values.size()]);
					um.setAttribute(UME_NAMESPACE_SAVED_ATTRIBUTED, attributeName, attributeValue);
				}
			}
	
			um.save();
			um.commit();
			if (LOCATION.beDebug()){
				LOCATION.debugT("Authorization attributes successfully saved as user attributes: {0}", new Object[]{authAttributes}); 
			}
		}
	}	

	/**
	 * Rebuilds the saved attributes and compares their names and values to the new ones.
	 * A saved attribute with null values compares as an empty list.
	 */
	static boolean equalsAuthorizationAttributes(IUser user, AttributeValues authAttributes) throws Exception {
		// Rebuilds the saved attributes as AttributeValues, one pair per stored name, for
		// comparison with the new assertion.
		AttributeValues savedAttributes = new AttributeValues();

		String[] userAttributes = user.getAttributeNames(UME_NAMESPACE_SAVED_ATTRIBUTED);
		for (String userAttribute : userAttributes) {
			Object[] values = user.getAttribute(UME_NAMESPACE_SAVED_ATTRIBUTED, userAttribute);
			if (values == null) {
				values = new Object[0];
			}
			AttributeValuePair pair = new AttributeValuePair(userAttribute, Arrays.asList(values));
			savedAttributes.put(pair);
		}
		
		// Attributes without valid values are never saved, so they are left out of the comparison too.
		AttributeValues comparedAttributes = authAttributes;
		// A null authAttributes is kept as null, which makes the result false below, so an
		// existing user gets locked when locking is configured.
		if (authAttributes != null) {
			comparedAttributes = new AttributeValues();
			for (String attributeName : authAttributes.keySet()) {
				AttributeValuePair pair = authAttributes.get(attributeName);
				List<String> values = pair.getValuesAsStrings();
				if (values != null && !values.isEmpty() && hasValidElement(values)) {
					comparedAttributes.put(pair);
				}
			}
		}
		
		// AttributeValues has no equals of its own, so names and values are compared here.
		boolean equals = comparedAttributes != null && savedAttributes.keySet().equals(comparedAttributes.keySet());
		// Once equals is false, the && short-circuits, so comparedAttributes.get is never called
		// on a missing name or on a null comparedAttributes. Values are compared with List.equals,
		// so their order counts.
		for (String attributeName : savedAttributes.keySet()) {
			equals = equals && savedAttributes.get(attributeName).getValuesAsStrings()
					.equals(comparedAttributes.get(attributeName).getValuesAsStrings());
		}
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("New authorization attributes are compared to saved authorization attributes.\nNew attributes: {0}\nSaved attributes: {1}\nEquals: {2}", 
											new Object[]{authAttributes, savedAttributes, equals});
		}
		
		return equals;
	}
	
	/**
	 * Sets the backend-access lock attribute to "true" when UME reports it as modifiable.
	 * Otherwise only a warning is logged and no exception is thrown, so the caller still saves the
	 * new assertion attributes.
	 */
	private static void temporaryLockUser(IUser user) throws UMException {
		IPrincipalFactory pf = UMFactory.getPrincipalFactory();
		
		// Check if the user locking atribute is modifiable.
		if (pf.isPrincipalAttributeModifiable(user, "com.sap.security.saml2.sp", "isUserLockedForBackendAccess")) {
			// Lock the user by setting user locking attribute in the UME.
			IUserMaint um = UMFactory.getUserFactory().getMutableUser(user.getUniqueID());			
			um.setAttribute("com.sap.security.saml2.sp", "isUserLockedForBackendAccess", new String[] {"true"});
			um.save();
			um.commit();
			if (LOCATION.beDebug()){
				LOCATION.debugT("User [{0}] is temporarily locked for backend system access. No SSO tokens for backend systems will be issued for that user until authorization attributes are provisioned to the backend systems.", new Object[]{user.getName()});
			}	
		} else { 
			LOCATION.warningT("User [{0}] could not be locked for backend system access because user locking attribute is not modifiable.", new Object[]{user.getName()});
		}
	}
	
	/**
	 * True when a default template user is set, or when the template user list is non-null and
	 * non-empty; && binds tighter than ||, so the null check guards isEmpty.
	 */
	static boolean shouldCopyUserMappingInformation(SAML2IdentityFederationTrustedIdP persistentConfig) {
		return (persistentConfig.getDefaultTemplateUser() != null ||
						persistentConfig.getTemplateUsers() != null && !persistentConfig.getTemplateUsers().isEmpty());
	}
	
	/**
	 * Picks the template user whose user mapping data will be copied. The first configured
	 * template whose rules are all satisfied wins, so list order decides. If none matches, the
	 * default template user is used when it is non-empty. Returns null when neither applies. A
	 * failed lookup for the chosen logon ID propagates as an exception.
	 */
	static IUser getTemplateUserForUserMapping(List<SAML2TemplateUser> templateUsers, 
																						 String defaultTemplateUser, 
																						 Collection<String> groups, 
																						 Collection<String> roles) throws Exception {
		boolean userMatched = false;
		IUser user = null;
		
		if (templateUsers != null && !templateUsers.isEmpty()) {
			for (SAML2TemplateUser templateUser : templateUsers) {
				Set<String> templateGroups = templateUser.getGroupRuleEntries();
				Set<String> templateRoles = templateUser.getRoleRuleEntries();
				
				// A template with null or empty rules matches any user. For example, rules groups
				// {G1} and no roles match a user with groups {G1,G2} and any roles. groups and
				// roles must be non-null whenever a template has non-empty rules.
				boolean groupsMatched = (templateGroups == null || templateGroups.isEmpty() || groups.containsAll(templateGroups)); 
				boolean rolesMatched = (templateRoles == null || templateRoles.isEmpty() || roles.containsAll(templateRoles));
				
				if (groupsMatched && rolesMatched) {
					UserMappingService userMappingService = getUserMappingService();
					IUserAccount userAccount = userMappingService.getUserByLogonId(templateUser.getUser());
					user = userAccount.getAssignedUser();
					
					if (LOCATION.beDebug()){
						LOCATION.debugT("Template user [{0}] matched using groups [{1}] and roles [{2}].", new Object[]{templateUser.getUser(), templateGroups, templateRoles});
					}
					
					userMatched = true;
					break;
				} else {
					if (LOCATION.beDebug()){
						LOCATION.debugT("Template user [{0}] not matched using configured groups [{1}] and configured roles [{2}] against user groups [{3}] and user roles [{4}].", new Object[]{templateUser.getUser(), templateGroups, templateRoles, groups, roles});
					}
				}
			}
		} else {
			if (LOCATION.beDebug()){
				LOCATION.debugT("No template users configured for user mapping for backend system access.");
			}
		}
		
		// The default template is consulted only when no rule-based template matched, including
		// the case where no templates are configured.
		if (!userMatched) {
			if (defaultTemplateUser != null && defaultTemplateUser.length() > 0) {
				LOCATION.debugT("Template user not matched using the configured rules. Default template user [{0}] will be used for user mapping.", new Object[]{defaultTemplateUser});
				
				UserMappingService userMappingService = getUserMappingService();
				IUserAccount userAccount = userMappingService.getUserByLogonId(defaultTemplateUser);
				user = userAccount.getAssignedUser();
			} else {
				LOCATION.debugT("None of the configured rules match a template user for user mapping and default template user is not configured.");
			}
		}
		
		if (user != null && LOCATION.beDebug()){
			LOCATION.debugT("User mapping information from template user [{0}] will be replicated to newly created user for backend system access.", new Object[]{user.getName()});
		}
		
		return user;
	}
	
	/**
	 * Fetches the service from its factory singleton on each call; it is used to resolve logon IDs
	 * to assigned users.
	 */
	private static UserMappingService getUserMappingService() {
		UserMappingServiceFactory userMappingFactory = UserMappingServiceFactory.getInstance();
		return userMappingFactory.getUserMappingService();
	}
	
}
