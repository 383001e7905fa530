package com.sap.security.roles;

import java.security.Principal;
import java.util.Locale;

public interface IRoleService {
	
	/**
	 * Returns the names of the portal roles that are directly assigned to the portal
	 * user. The method does not return the portal roles that are indirectly assigned 
	 * to the portal user through UME roles or UME groups.
	 *
	 * @param principal Principal object representing the portal user.
	 *
	 * @return Array with the names of the roles that are assigned to the portal user.
	 */
	public String[] getAssignedRoleNames(final Principal principal);

	/**
	 * Returns the entire hierarchy of the IUE portal roles.
	 *
	 * @param locale Locale.
	 * @param allTypes Returns both the roles that are relevant and non-relevant for the J2EE
	 * engine.
	 *
	 * @return Array with <code>IRole</code> objects that represent the IUE portal roles.
	 */
	public IRole[] getRoles(final Locale locale, final boolean allTypes);

	/**
	 * Returns the portal roles that are assigned to the portal user.
	 *
	 * @param principal Principal object representing the portal user.
	 * @param locale Locale.
	 * @param onlyAssigned Returns the directly and indirectly assigned portal roles.
	 *
	 * @return Array with <code>IRole</code> objects that represent the IUE portal roles
	 * that are assigned to the portal user.
	 */
	public IRole[] getRoles(final Principal principal, final Locale locale, final boolean onlyAssigned);

	/**
	 * Changes the value of the Relevant for J2EE flag of the portal roles.
	 *
	 * @param roleNames Array with the names of the portal role to be modified.
	 * @param relevant Boolean value of the new Relevant for J2EE flag of the roles.
	 */
	public void setRelevant(final String[] roleNames, final boolean relevant);
	
}
