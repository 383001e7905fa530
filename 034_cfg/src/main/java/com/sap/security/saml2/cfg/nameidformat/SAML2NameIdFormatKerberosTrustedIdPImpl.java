/*
 * Holds the Kerberos name ID format settings of a trusted identity provider under the child path
 * "kerberos": an option type, a flag that accepts every realm, and a set of accepted realms. The
 * constructor that takes a parent reads stored values into these fields, the setters change them,
 * and createAndWriteConfiguration creates the child node, sets the properties and writes them. The
 * format reported is always KERBEROS.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatKerberosTrustedIdPOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedIdPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class SAML2NameIdFormatKerberosTrustedIdPImpl extends SAML2NameIdFormatCfgObjectBaseTrustedIdP implements
		SAML2NameIdFormatKerberosTrustedIdP, SAML2NameIdFormatKerberosTrustedIdPSetter {

	/**
	 * The base class text fills argument 1, between the type and the realm values.
	 */
	private static final String TOSTRING_PATTERN = "type: {0}, {1}, accept all realms: {2}, accepted realms: {3}";

	public static final String CFG_SUB_PATH = "kerberos";
	private static final String KEY_TYPE = "type";
	private static final String KEY_ARE_ALL_REALMS_ACCEPTED = "are_all_realms_accepted";
	private static final String KEY_ACCEPTED_REALMS = "accepted_realms";

	/**
	 * Defaults used by the no-argument constructor and kept when storage holds no value;
	 * acceptedRealms stays null until read, set or fetched.
	 */
	private NameIdFormatKerberosTrustedIdPOption type = NameIdFormatKerberosTrustedIdPOption.ADS_DATA_SOURCE;
	private boolean acceptAllRealms = true;
	private Set<String> acceptedRealms;

	public SAML2NameIdFormatKerberosTrustedIdPImpl() {
		super();
	}

	/**
	 * 
	 * @param parent
	 *            The configuration object this object is a child of.
	 */
	public SAML2NameIdFormatKerberosTrustedIdPImpl(SAML2CfgObject parent) {
		super(parent, CFG_SUB_PATH);
		// Overwrites the defaults with stored values right after the super call has received the
		// parent and sub path.
		readConfiguration();
	}

	@Override
	protected void readConfiguration() {
		super.readConfiguration();
		String typeName = readProperty(KEY_TYPE);
		// A missing or empty name keeps the current type; a name matching no constant makes
		// valueOf throw IllegalArgumentException.
		if (typeName != null && typeName.length() > 0) {
			type = NameIdFormatKerberosTrustedIdPOption.valueOf(typeName);
		}
		// Only "true", in any case, gives true; other text, such as "1", gives false.
		acceptAllRealms = Boolean.parseBoolean(readProperty(KEY_ARE_ALL_REALMS_ACCEPTED, "true"));
		String[] realmArray = readArrayProperty(KEY_ACCEPTED_REALMS);
		acceptedRealms = CfgUtils.convertToTreeSet(realmArray);
	}

	@Override
	public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
		// Creates the node before setting properties and writes only once all of them are set.
		super.createConfiguration(parent, CFG_SUB_PATH);
		// Skipping a null type means a later read falls back to the default type.
		if (type != null) {
			setProperty(KEY_TYPE, type.name());
		}
		setProperty(KEY_ARE_ALL_REALMS_ACCEPTED, acceptAllRealms);
		// Null and empty realm sets are both written as a null array.
		if (acceptedRealms != null && acceptedRealms.size() > 0) {
			String[] acceptedRealmsArray = acceptedRealms.toArray(new String[acceptedRealms.size()]);
			setProperty(KEY_ACCEPTED_REALMS, acceptedRealmsArray);
		} else {
			setProperty(KEY_ACCEPTED_REALMS, (String[]) null);
		}
		super.writeConfiguration();
	}

	@Override
	public NameIdFormatKerberosTrustedIdPOption getType() {
		return type;
	}

	@Override
	public void setType(NameIdFormatKerberosTrustedIdPOption type) {
		this.type = type;
	}

	@Override
	public SAML2NameIdFormat getNameIdFormat() {
		return SAML2NameIdFormat.KERBEROS;
	}

	@Override
	public boolean areAllRealmsAccepted() {
		return acceptAllRealms;
	}

	@Override
	public void setAllRealmsAccepted(Boolean acceptAllRealms) {
		// Unboxing a null argument throws NullPointerException.
		this.acceptAllRealms = acceptAllRealms;
	}

	@Override
	public Set<String> getAcceptedRealms() {
		// Creating the set lazily keeps the getter from returning null; the view is read-only but
		// tracks changes to the same set.
		if (this.acceptedRealms == null)
			acceptedRealms = new TreeSet<String>();
		return Collections.unmodifiableSet(acceptedRealms);
	}

	/**
	 * The list of accepted realms will only be considered when the flag acceptAllRealms is set to <code>false</code>.
	 */
	@Override
	public void setAcceptedRealms(Set<String> acceptedRealms) {
		// The caller's set is kept as is, not copied.
		this.acceptedRealms = acceptedRealms;
	}

	@Override
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN, type, super.toString(), acceptAllRealms, acceptedRealms);
	}
}
