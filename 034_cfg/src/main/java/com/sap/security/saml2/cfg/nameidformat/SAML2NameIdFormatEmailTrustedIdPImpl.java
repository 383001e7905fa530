/*
 * Holds the e-mail name ID format settings of a trusted identity provider, kept under the child
 * path "email" of a parent configuration object: an option type, a flag that accepts every domain,
 * and a set of accepted domains. The constructor that takes a parent loads the stored values
 * through readConfiguration. Callers change the fields through the setters, and
 * createAndWriteConfiguration then creates the child node, copies each field into a property and
 * writes them. The attribute name and namespace fall back to fixed values when the base class
 * returns none.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatEmailOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmailTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailTrustedIdPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class SAML2NameIdFormatEmailTrustedIdPImpl extends SAML2NameIdFormatCfgObjectBaseTrustedIdP implements
		SAML2NameIdFormatEmailTrustedIdP, SAML2NameIdFormatEmailTrustedIdPSetter {

	/**
	 * MessageFormat pattern: argument 1 is the base class text, and arguments 4 to 6 are the
	 * profile, authorization and default attribute collections.
	 */
	private static final String TOSTRING_PATTERN = "type: {0}, {1}, accept all domains: {2}, accepted domains: {3}"
			+ "\n  Profile attributes: {4}" + "\n  Authorization attributes: {5}" + "\n  Default attributes: {6}";

	public static final String CFG_SUB_PATH = "email";
	private static final String KEY_TYPE = "type";
	private static final String KEY_ARE_ALL_DOMAINS_ACCEPTED = "are_all_domains_accepted";
	private static final String KEY_ACCEPTED_DOMAINS = "accepted_domains";

	/**
	 * Defaults used by the no-argument constructor, and kept on read when nothing is stored;
	 * acceptedDomains stays null until it is read, set or fetched.
	 */
	private NameIdFormatEmailOption type = NameIdFormatEmailOption.USER_ATTRIBUTE;
	private boolean acceptAllDomains = true;
	private Set<String> acceptedDomains;

	public SAML2NameIdFormatEmailTrustedIdPImpl() {
		super();
	}

	/**
	 * 
	 * @param parent
	 *            The configuration object this object is a child of.
	 */
	public SAML2NameIdFormatEmailTrustedIdPImpl(SAML2CfgObject parent) {
		super(parent, CFG_SUB_PATH);

		// Overwrites the field defaults with any stored values for this child path.
		readConfiguration();
	}

	@Override
	public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
		// Creates the child node first, so the setProperty calls below have a target;
		// writeConfiguration comes last, after every property is set.
		super.createConfiguration(parent, CFG_SUB_PATH);

		// A null type writes no type property, so a later read keeps the default type.
		if (type != null)
			setProperty(KEY_TYPE, type.name());
		setProperty(KEY_ARE_ALL_DOMAINS_ACCEPTED, acceptAllDomains);
		// A null set and an empty set are both written as a null array rather than a zero-length
		// one.
		if (acceptedDomains != null && acceptedDomains.size() > 0) {
			String[] acceptedDomainsArray = acceptedDomains.toArray(new String[acceptedDomains.size()]);
			setProperty(KEY_ACCEPTED_DOMAINS, acceptedDomainsArray);
		} else {
			setProperty(KEY_ACCEPTED_DOMAINS, (String[]) null);
		}

		super.writeConfiguration();
	}

	protected void readConfiguration() {
		super.readConfiguration();

		String typeName = readProperty(KEY_TYPE);
		// A missing or empty name keeps the current type; valueOf throws IllegalArgumentException
		// for a name that matches no constant.
		if (typeName != null && typeName.length() > 0)
			type = NameIdFormatEmailOption.valueOf(typeName);

		// parseBoolean gives true only for "true" in any letter case, so any other stored text,
		// such as "yes", gives false.
		acceptAllDomains = Boolean.parseBoolean(readProperty(KEY_ARE_ALL_DOMAINS_ACCEPTED, "true"));

		String[] acceptedDomainsArray = readArrayProperty(KEY_ACCEPTED_DOMAINS);
		acceptedDomains = CfgUtils.convertToTreeSet(acceptedDomainsArray);
	}

	@Override
	public NameIdFormatEmailOption getType() {
		return type;
	}

	@Override
	public void setType(NameIdFormatEmailOption type) {
		this.type = type;
	}

	@Override
	public String getUMEAttributeName() {
		String dbAttributeName = super.getUMEAttributeName();
		// Falls back when the base value is null or empty, e.g. "" becomes "email".
		if (dbAttributeName == null || dbAttributeName.length() < 1) {
			dbAttributeName = "email";
		}
		return dbAttributeName;
	}

	@Override
	public String getUMEAttributeNamespace() {
		String dbAttributeNamespace = super.getUMEAttributeNamespace();
		if (dbAttributeNamespace == null || dbAttributeNamespace.length() < 1) {
			dbAttributeNamespace = "com.sap.security.core.usermanagement";
		}
		return dbAttributeNamespace;
	}

	@Override
	public SAML2NameIdFormat getNameIdFormat() {
		return SAML2NameIdFormat.E_MAIL;
	}

	@Override
	public boolean areAllDomainsAccepted() {
		return acceptAllDomains;
	}

	@Override
	public void setAllDomainsAccepted(Boolean acceptAllDomains) {
		// Unboxing throws NullPointerException when the argument is null.
		this.acceptAllDomains = acceptAllDomains;
	}

	@Override
	public Set<String> getAcceptedDomains() {
		// Created lazily so callers never get null; the returned view is read-only but shows later
		// changes made to that same set.
		if (acceptedDomains == null) {
			acceptedDomains = new TreeSet<String>();
		}
		return Collections.unmodifiableSet(acceptedDomains);
	}

	@Override
	public void setAcceptedDomains(Set<String> acceptedDomains) {
		// Stores the caller's set itself, not a copy, so later changes to it change this
		// configuration.
		this.acceptedDomains = acceptedDomains;
	}

	@Override
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN, type, super.toString(), acceptAllDomains, acceptedDomains, getProfileAttributes(), getAuthorizationAttributes(), getDefaultAttributes());
	}
}
