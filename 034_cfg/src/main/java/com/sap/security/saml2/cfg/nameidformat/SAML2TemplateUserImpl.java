/*
 * Keeps a template user, a user id plus sets of group and role entries, as a configuration
 * sub-object. The id is stored as one string property and the two sets as string array properties.
 * Reading loads each stored array into a TreeSet, so entries come back sorted with duplicates
 * dropped, while writing creates the entry, sets the properties and writes it. Getters never
 * return null and give read-only views of the sets.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2AnonymousSubCfgObjectBase;
import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2TemplateUser;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2TemplateUserSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class SAML2TemplateUserImpl extends SAML2AnonymousSubCfgObjectBase implements
		SAML2TemplateUser, SAML2TemplateUserSetter {

	private static final String TOSTRING_PATTERN = "Template user id: {0}, groups: {1}, roles: {2}, cfg path: {3}";

	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_GROUPS = "groups";
	private static final String KEY_ROLES = "roles";
	
	private String userId;
	private Set<String> groups;
	private Set<String> roles;

	public SAML2TemplateUserImpl() {
		super();
	}

	public SAML2TemplateUserImpl(SAML2CfgObject parent, String subPath,
			String propertySheet) {
		// The three-argument form opens the object in read mode by passing false.
		this(parent, subPath, propertySheet, false);
	}

	public SAML2TemplateUserImpl(SAML2CfgObject parent, String subPath, String propertySheet, boolean isWriteMode) {
		super(parent, subPath, propertySheet, isWriteMode);
	}
	
	@Override
	protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException {

		super.createConfiguration(parent, subPath);
		this.setProperty(KEY_USER_ID, this.userId);
		// A null or empty set writes no property. The array follows the set's iteration order,
		// which is sorted when the set is a TreeSet.
		if (this.groups != null && !this.groups.isEmpty()) {
			this.setProperty(KEY_GROUPS, this.groups.toArray(new String[this.groups.size()]));
		}
		if (this.roles != null && !this.roles.isEmpty()) {
			this.setProperty(KEY_ROLES, this.roles.toArray(new String[this.roles.size()]));
		}
		super.writeConfiguration();
	}
	
	@Override
	protected void readConfiguration() {
		readConfiguration(false);
	}

	@Override
	protected void readConfiguration(boolean isWriteMode) {
		
		this.userId = readProperty(KEY_USER_ID);

		String[] dbGroups = readArrayProperty(KEY_GROUPS);
		// A null array leaves the field untouched, while an empty array still replaces it with an
		// empty TreeSet. For example, stored groups b, a, a load as [a, b].
		if (dbGroups != null) {
			this.groups = new TreeSet<String>();
			this.groups.addAll(Arrays.asList(dbGroups));
		}

		String[] dbRoles = readArrayProperty(KEY_ROLES);
		// Roles load the same way as groups, into their own TreeSet.
		if (dbRoles != null) {
			this.roles = new TreeSet<String>();
			this.roles.addAll(Arrays.asList(dbRoles));
		}

	}
	
	/**
	 * The view wraps the set held in the field at call time. A later setGroupRuleEntries replaces
	 * the field and leaves earlier views on the old set.
	 */
	@Override	
	public Set<String> getGroupRuleEntries() {
		
		//never return null
		if (this.groups == null) {
			this.groups = new TreeSet<String>();
		}
		
		//return a read only set
		return Collections.unmodifiableSet(this.groups);
		
	}
	
	@Override
	public Set<String> getRoleRuleEntries() {

		//never return null
		if (this.roles == null) {
			this.roles = new TreeSet<String>();
		}
		
		//return a read only set
		return Collections.unmodifiableSet(this.roles);
	}

	@Override
	public String getUser() {
		return this.userId;
	}
	
	/**
	 * The caller's set is kept by reference and not copied, so its order is sorted only if the
	 * caller passed a sorted set. Sets loaded by readConfiguration are always TreeSets.
	 */
	@Override
	public void setGroupRuleEntries(Set<String> groups) {
		this.groups = groups;
	}

	@Override
	public void setRoleRuleEntries(Set<String> roles) {
		this.roles = roles;
	}

	@Override
	public void setUser(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// MessageFormat prints a null id or set as the text null.
		return MessageFormat.format(TOSTRING_PATTERN, this.userId, this.groups, this.roles, super.toString());
	}
	
}
