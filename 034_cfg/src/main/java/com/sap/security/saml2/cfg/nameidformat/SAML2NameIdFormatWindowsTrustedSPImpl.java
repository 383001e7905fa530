/*
 * Holds the Windows domain qualified name settings of a trusted service provider: option type,
 * accept-all-domains flag and accepted domains. The parent constructor reads them from the
 * "windows" node after the base class reads its keys, while createAndWriteConfiguration creates
 * that node under a given parent, sets each key and writes it.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatWindowsOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindowsTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsTrustedSPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class SAML2NameIdFormatWindowsTrustedSPImpl
		extends SAML2NameIdFormatCfgObjectBaseTrustedSP
		implements SAML2NameIdFormatWindowsTrustedSP, SAML2NameIdFormatWindowsTrustedSPSetter {

	private static final String TOSTRING_PATTERN = "type: {0}, {1}";

	private static final String CFG_SUB_PATH = "windows";
	private static final String KEY_TYPE = "type";
	private static final String KEY_ARE_ALL_DOMAINS_ACCEPTED = "are_all_domains_accepted";
	private static final String KEY_ACCEPTED_DOMAINS = "accepted_domains";

	/**
	 * Kept when the stored type is missing or empty.
	 */
	private NameIdFormatWindowsOption type = NameIdFormatWindowsOption.ADS_DATA_SOURCE;
	private boolean acceptAllDomains = true;
	private Set<String> acceptedDomains;

	public SAML2NameIdFormatWindowsTrustedSPImpl() {
	}

	public SAML2NameIdFormatWindowsTrustedSPImpl(final SAML2CfgObject parent) {
		super(parent, CFG_SUB_PATH);
		this.readConfiguration();
	}

	@Override
	protected void readConfiguration() {
		super.readConfiguration();

		final String typeName = this.readProperty(KEY_TYPE);
		if (typeName != null && typeName.length() > 0) {
			// Throws IllegalArgumentException if the stored text names no constant.
			this.type = NameIdFormatWindowsOption.valueOf(typeName);
		}

		// Any stored text other than "true", ignoring case, gives false.
		this.acceptAllDomains = Boolean.parseBoolean(this.readProperty(KEY_ARE_ALL_DOMAINS_ACCEPTED, "true"));

		final String[] acceptedDomainsArray = this.readArrayProperty(KEY_ACCEPTED_DOMAINS);
		this.acceptedDomains = CfgUtils.convertToTreeSet(acceptedDomainsArray);
	}

	@Override
	public void createAndWriteConfiguration(final SAML2CfgObject parent) throws CfgStorageException {
		// Creates the node before setting keys; writeConfiguration at the end persists them
		// together.
		super.createConfiguration(parent, CFG_SUB_PATH);

		// With a null type no type key is written.
		if (this.type != null) {
			this.setProperty(KEY_TYPE, this.type.name());
		}

		this.setProperty(KEY_ARE_ALL_DOMAINS_ACCEPTED, this.acceptAllDomains);
		// An empty set is written as a null array, the same as a null set.
		if (this.acceptedDomains != null && this.acceptedDomains.size() > 0) {
			final String[] acceptedDomainsArray = this.acceptedDomains
					.toArray(new String[this.acceptedDomains.size()]);
			this.setProperty(KEY_ACCEPTED_DOMAINS, acceptedDomainsArray);
		} else {
			this.setProperty(KEY_ACCEPTED_DOMAINS, (String[]) null);
		}

		super.writeConfiguration();
	}

	@Override
	public NameIdFormatWindowsOption getType() {
		return this.type;
	}

	@Override
	public void setType(final NameIdFormatWindowsOption type) {
		this.type = type;
	}

	@Override
	public SAML2NameIdFormat getNameIdFormat() {
		return SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME;
	}

	@Override
	public boolean areAllDomainsAccepted() {
		return this.acceptAllDomains;
	}

	@Override
	public void setAllDomainsAccepted(final Boolean acceptAllDomains) {
		this.acceptAllDomains = acceptAllDomains;
	}

	@Override
	public Set<String> getAcceptedDomains() {
		// Lazily swaps null for an empty TreeSet and returns a read-only view, so callers must use
		// setAcceptedDomains to change it.
		if (this.acceptedDomains == null) {
			this.acceptedDomains = new TreeSet<>();
		}
		return Collections.unmodifiableSet(this.acceptedDomains);
	}

	@Override
	public void setAcceptedDomains(final Set<String> acceptedDomains) {
		// Keeps the caller's reference; changes to that set show in later writes.
		this.acceptedDomains = acceptedDomains;
	}

	@Override
	public String toString() {
		// Prints only the type and the base class text; the domain flag and set are left out.
		return MessageFormat.format(TOSTRING_PATTERN, this.type, super.toString());
	}

}
