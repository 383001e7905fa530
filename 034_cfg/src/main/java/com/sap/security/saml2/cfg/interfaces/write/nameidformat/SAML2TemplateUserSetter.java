package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import java.util.Set;

/**
 * The objects which allow the implementing classes to access the Template Mapping Configuration
 * Object writer must implement this interface.
 */
public interface SAML2TemplateUserSetter {
	/**
	 * Sets the user name
	 * 
	 * @param username
	 *            the user name
	 */
	void setUser(String username);

	/**
	 * Sets the group rule entries
	 * 
	 * @param groups
	 *            group rule entries.
	 */
	void setGroupRuleEntries(Set<String> groups);

	/**
	 * Sets the role rule entries
	 * 
	 * @param roles
	 *            role rule entries.
	 */
	void setRoleRuleEntries(Set<String> roles);
}
