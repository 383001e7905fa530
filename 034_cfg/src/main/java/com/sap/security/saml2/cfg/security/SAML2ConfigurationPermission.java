package com.sap.security.saml2.cfg.security;

import java.security.Permission;

/**
 * Permission for SAML2 configuration creation or manipulation.
 * 
 * 
 */
public class SAML2ConfigurationPermission extends java.security.Permission {

	/**
	 * Serial identifier for the SAML2ConfigurationPermission class.
	 */
	private static final long serialVersionUID = -4977014776863206961L;

	/**
	 * Write permission for SAML2 configuration.
	 */
	public static final SAML2ConfigurationPermission SAML2_CONFIGURATION_PERMISSION_WRITE = new SAML2ConfigurationPermission("write");

	/**
	 * Read permission for SAML2 configuration.
	 */
	public static final SAML2ConfigurationPermission SAML2_CONFIGURATION_PERMISSION_READ = new SAML2ConfigurationPermission("read");

	/**
	 * Constructor of the configuration permission with given name.
	 * 
	 * @param name name of the permission
	 */
	public SAML2ConfigurationPermission(String name) {
		super(name);
	}

	/**
	 * Constructor of the configuration permission with given name and actions.
	 * 
	 * @param name name of the permission
	 * @param actions actions of the permission (ignored)
	 */
	public SAML2ConfigurationPermission(String name, String actions) {
		// The actions string is dropped, so "write" with any actions equals plain "write".
		super(name);
	}

	@Override
	public boolean equals(Object perm) {
		if (this == perm) {
			return true;
		}

		// Test if perm argument is also a SAML2ConfigurationPermission. If
		// not, they are not equal.

		if (!(perm instanceof SAML2ConfigurationPermission)) {
			return false;
		}
		SAML2ConfigurationPermission p = (SAML2ConfigurationPermission) perm;
		// Names compare without case, so "READ" equals the read constant.
		return getName().equalsIgnoreCase(p.getName());
	}

	@Override
	public String getActions() {
		// No action definition for this permission.
		return null;
	}

	@Override
	public int hashCode() {
		// The hash uses the case-sensitive name while equals ignores case, so "Read" and "read"
		// are equal yet can hash differently.
		return getName().hashCode();
	}

	@Override
	public boolean implies(Permission permission) {
		// Implication is plain equality: neither read nor write implies the other, and there is no
		// wildcard name.
		return this.equals(permission);
	}

}
