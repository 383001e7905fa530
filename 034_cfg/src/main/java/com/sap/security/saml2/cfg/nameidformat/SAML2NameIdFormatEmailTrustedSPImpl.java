/*
 * Holds the e-mail name ID format settings of a trusted service provider, under the child path
 * "email" of a parent configuration object: an option type, an accept-all-domains flag and a set
 * of accepted domains. Building it with a parent reads the stored values at once. After the
 * setters have changed the fields, createAndWriteConfiguration creates the child node, sets one
 * property per field and writes them. When the base class has no attribute name or namespace,
 * fixed defaults are returned.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatEmailOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmailTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailTrustedSPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class SAML2NameIdFormatEmailTrustedSPImpl extends SAML2NameIdFormatCfgObjectBaseTrustedSP implements
		SAML2NameIdFormatEmailTrustedSP, SAML2NameIdFormatEmailTrustedSPSetter {

	/**
	 * Unlike the identity provider variant, the base class text comes last, as argument 3.
	 */
	private static final String TOSTRING_PATTERN = "type: {0}, accept all domains: {1}, accepted domains: {2}, {3}";

	private static final String CFG_SUB_PATH = "email";
	private static final String KEY_TYPE = "type";
	private static final String KEY_ARE_ALL_DOMAINS_ACCEPTED = "are_all_domains_accepted";
	private static final String KEY_ACCEPTED_DOMAINS = "accepted_domains";

	/**
	 * Defaults that stay in force for the no-argument constructor and for any value not found on
	 * read.
	 */
	private NameIdFormatEmailOption type = NameIdFormatEmailOption.USER_ATTRIBUTE;
	private boolean acceptAllDomains = true;
	private Set<String> acceptedDomains;

	public SAML2NameIdFormatEmailTrustedSPImpl() {
		super();
	}

	/**
	 * 
	 * @param parent
	 *            The configuration object this object is a child of.
	 */
	public SAML2NameIdFormatEmailTrustedSPImpl(SAML2CfgObject parent) {
		super(parent, CFG_SUB_PATH);

		// Replaces the defaults with stored values as soon as the object is tied to its parent.
		readConfiguration();
	}

	@Override
	public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
		// The node is created before any property is set, and writeConfiguration runs only after
		// all of them are set.
		super.createConfiguration(parent, CFG_SUB_PATH);

		// With a null type no type property is written, so reading back yields the default type.
		if (type != null)
			setProperty(KEY_TYPE, type.name());
		setProperty(KEY_ARE_ALL_DOMAINS_ACCEPTED, acceptAllDomains);
		// Empty and null sets are both stored as a null array.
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
		// Leaves the type unchanged for a missing or empty name; an unknown name makes valueOf
		// throw IllegalArgumentException.
		if (typeName != null && typeName.length() > 0)
			type = NameIdFormatEmailOption.valueOf(typeName);

		// Any stored text other than "true", ignoring case, turns the flag off.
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
		// Null or empty base values become "email".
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
		// A null argument throws NullPointerException when it is unboxed.
		this.acceptAllDomains = acceptAllDomains;
	}

	@Override
	public Set<String> getAcceptedDomains() {
		// Lazy creation means the getter never returns null; the read-only view follows later
		// changes to the same set.
		if (acceptedDomains == null) {
			acceptedDomains = new TreeSet<String>();
		}
		return Collections.unmodifiableSet(acceptedDomains);
	}

	@Override
	public void setAcceptedDomains(Set<String> acceptedDomains) {
		// Keeps a reference to the caller's set, so the caller can still change it afterwards.
		this.acceptedDomains = acceptedDomains;
	}

	@Override
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN, type, acceptAllDomains, acceptedDomains, super.toString());
	}
}
