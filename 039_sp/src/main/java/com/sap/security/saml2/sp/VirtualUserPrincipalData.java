/*
 * Carries one mapped user's name, groups, roles and its plain and binary profile attributes from
 * the constructor to the getters. Every field is final and set once, but each collection is kept
 * as the caller passed it, so later changes to it show through the getters and toString.
 */
package com.sap.security.saml2.sp;

import java.io.Serializable;
import java.util.Collection;

import com.sap.engine.interfaces.security.auth.vuser.BinaryAttribute;
import com.sap.engine.interfaces.security.auth.vuser.ProfileAttribute;

/**
 * The user a transient NameID was mapped to when no user of the user store stands behind it: its
 * name, groups, roles and attributes, from which the SAML2VirtualUserPrincipal is made.
 */
public class VirtualUserPrincipalData implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after recompiling; changing it makes
	 * earlier serialized forms fail to load.
	 */
	private static final long serialVersionUID = 2693514580128740716L;

	private final String name;
	private final Collection<String> groups;
	private final Collection<String> roles;
	private final Collection<ProfileAttribute> plainAttributes;
	private final Collection<BinaryAttribute> binaryAttributes;

	public VirtualUserPrincipalData(String name, Collection<String> groups, Collection<String> roles,
			Collection<ProfileAttribute> plainAttributes, Collection<BinaryAttribute> binaryAttributes) {
		this.name = name;
		this.groups = groups;
		this.roles = roles;
		this.plainAttributes = plainAttributes;
		this.binaryAttributes = binaryAttributes;
	}

	public String getName() {
		return name;
	}

	public Collection<String> getGroups() {
		return groups;
	}

	public Collection<String> getRoles() {
		return roles;
	}

	public Collection<ProfileAttribute> getPlainAttributes() {
		return plainAttributes;
	}

	public Collection<BinaryAttribute> getBinaryAttributes() {
		return binaryAttributes;
	}

	/**
	 * Prints each collection through its own toString, so a null collection appears as null.
	 */
	public String toString() {
		return "virtual user " + name + " [groups=" + groups + ", roles=" + roles + ", attributes=" + plainAttributes
				+ ", binary attributes=" + binaryAttributes + "]";
	}
}
