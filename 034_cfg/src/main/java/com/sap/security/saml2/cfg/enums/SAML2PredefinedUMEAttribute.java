/*
 * Holds a fixed catalogue of UME attributes, each with a display alias, an attribute name and a
 * namespace. Each constant registers itself from its constructor into a set sorted by alias and a
 * map keyed by alias. Callers read the catalogue through getAll and getUMEAttributeByAlias.
 * Ordering, equality and hashing all rest on the alias alone, so two instances with the same alias
 * count as the same attribute.
 */
package com.sap.security.saml2.cfg.enums;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Predefined UME attributes, registered by alias on creation.
 */
public class SAML2PredefinedUMEAttribute implements Serializable,
		Comparable<SAML2PredefinedUMEAttribute> {

	private static final long serialVersionUID = 1L;

	/**
	 * These two collections must be declared above the constants: static fields initialize in text
	 * order, and each constant's constructor writes into them, so moving them below would make the
	 * constructor hit null.
	 */
	private static final Set<SAML2PredefinedUMEAttribute> all = new TreeSet<SAML2PredefinedUMEAttribute>();
	/**
	 * Keyed by the alias with exact case; if two attributes shared an alias, this map would keep
	 * the later one while the sorted set would keep the first.
	 */
	private static final Map<String, SAML2PredefinedUMEAttribute> attributesByAlias = new HashMap<String, SAML2PredefinedUMEAttribute>();

	public static final SAML2PredefinedUMEAttribute DISPLAY_NAME = new SAML2PredefinedUMEAttribute(
			"Display Name", "displayname", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute FIRST_NAME = new SAML2PredefinedUMEAttribute(
			"First Name", "firstname", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute LAST_NAME = new SAML2PredefinedUMEAttribute(
			"Last Name", "lastname", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute SALUTATION = new SAML2PredefinedUMEAttribute(
			"Salutation", "salutation", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute TITLE = new SAML2PredefinedUMEAttribute(
			"Title", "title", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute JOB_TITLE = new SAML2PredefinedUMEAttribute(
			"Job Title", "jobtitle", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute COMPANY = new SAML2PredefinedUMEAttribute(
			"Company", "company", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute DEPARTMENT = new SAML2PredefinedUMEAttribute(
			"Department", "department", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute CURRENCY = new SAML2PredefinedUMEAttribute(
			"Currency", "currency", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute DESCRIPTION = new SAML2PredefinedUMEAttribute(
			"Description", "description", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute EMAIL = new SAML2PredefinedUMEAttribute(
			"E-mail", "email", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute TELEPHONE = new SAML2PredefinedUMEAttribute(
			"Telephone", "telephone", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute MOBILE = new SAML2PredefinedUMEAttribute(
			"Mobile", "mobile", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute FAX = new SAML2PredefinedUMEAttribute(
			"Fax", "fax", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute STREET_ADDRESS = new SAML2PredefinedUMEAttribute(
			"Street Address", "streetaddress",
			"com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute CITY = new SAML2PredefinedUMEAttribute(
			"City", "city", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute ZIP_CODE = new SAML2PredefinedUMEAttribute(
			"ZIP Code", "zip", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute POST_OFFICE_BOX = new SAML2PredefinedUMEAttribute(
			"Post Office Box", "pobox", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute COUNTRY = new SAML2PredefinedUMEAttribute(
			"Country", "country", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute STATE = new SAML2PredefinedUMEAttribute(
			"State", "state", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute LOCALE = new SAML2PredefinedUMEAttribute(
			"Locale", "locale", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute TIMEZONE = new SAML2PredefinedUMEAttribute(
			"Time Zone", "timezone", "com.sap.security.core.usermanagement");

	public static final SAML2PredefinedUMEAttribute ORGANIZATIONAL_UNIT = new SAML2PredefinedUMEAttribute(
			"Organizational Unit", "orgunit",
			"com.sap.security.core.usermanagement");

	/**
	 * The last two constants use the "$usermapping$" namespace and upper-case names, unlike the
	 * shared user management namespace above.
	 */
	public static final SAML2PredefinedUMEAttribute SAP_CLIENT = new SAML2PredefinedUMEAttribute(
			"SAP Client", "SAP_CLIENT", "$usermapping$");

	public static final SAML2PredefinedUMEAttribute USER_MAPPING = new SAML2PredefinedUMEAttribute(
			"SAP R/3 User", "REFERENCE_SYSTEM_USER", "$usermapping$");

	private final String alias;
	private final String name;
	private final String namespace;

	private SAML2PredefinedUMEAttribute(final String alias, final String name,
			final String namespace) {
		this.alias = alias;
		this.name = name;
		this.namespace = namespace;
		// The fields are assigned before registration because TreeSet.add calls compareTo, which
		// reads alias; registering first would compare against a null alias.
		all.add(this);
		attributesByAlias.put(alias, this);
	}

	public static Set<SAML2PredefinedUMEAttribute> getAll() {
		// Returns a read-only view of the live set, not a copy, iterating in alias order, e.g.
		// "City", "Company", "Country".
		return Collections.unmodifiableSet(all);
	}

	public static SAML2PredefinedUMEAttribute getUMEAttributeByAlias(
			final String alias) {
		// Matches the alias exactly and with case: "ZIP Code" yields ZIP_CODE, while "zip code" or
		// an unknown alias yields null.
		return attributesByAlias.get(alias);
	}

	public String getAlias() {
		return alias;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	@Override
	public int compareTo(final SAML2PredefinedUMEAttribute o) {
		// Plain String ordering, so upper-case letters sort before lower-case; "SAP Client"
		// precedes "SAP R/3 User" because 'C' < 'R'.
		return alias.compareTo(o.alias);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the alias so that objects equal under equals share a hash; a non-null alias
		// gives 31 + alias.hashCode().
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SAML2PredefinedUMEAttribute other = (SAML2PredefinedUMEAttribute) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// For CITY this builds "Alias: City", "Name: city" and "Namespace:
		// com.sap.security.core.usermanagement" on three lines.
		builder.append("Alias: ").append(getAlias());
		builder.append("\nName: ").append(getName());
		builder.append("\nNamespace: ").append(getNamespace());
		return builder.toString();
	}

}
