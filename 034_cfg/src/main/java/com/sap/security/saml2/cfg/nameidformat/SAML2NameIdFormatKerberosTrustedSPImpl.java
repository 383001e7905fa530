/*
 * Holds the Kerberos name ID format setting of a trusted service provider, which is only an option
 * type, stored under the child path "kerberos" of a parent configuration object. The constructor
 * that takes a parent reads the stored type. createAndWriteConfiguration creates the child node,
 * sets the type and writes it.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatKerberosTrustedSPOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedSPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

public class SAML2NameIdFormatKerberosTrustedSPImpl extends SAML2NameIdFormatCfgObjectBaseTrustedSP implements
		SAML2NameIdFormatKerberosTrustedSP, SAML2NameIdFormatKerberosTrustedSPSetter {

	private static final String TOSTRING_PATTERN = "type: {0}, {1}";

	private static final String CFG_SUB_PATH = "kerberos";
	private static final String KEY_TYPE = "type";

	/**
	 * Used by the no-argument constructor and kept when no type is stored.
	 */
	private NameIdFormatKerberosTrustedSPOption type = NameIdFormatKerberosTrustedSPOption.JAAS_SUBJECT;

	public SAML2NameIdFormatKerberosTrustedSPImpl() {
		super();
	}

	/**
	 * 
	 * @param parent
	 *            The configuration object this object is a child of.
	 */
	public SAML2NameIdFormatKerberosTrustedSPImpl(SAML2CfgObject parent) {
		super(parent, CFG_SUB_PATH);
		// Replaces the default type with any stored one.
		readConfiguration();
	}

	@Override
	protected void readConfiguration() {
		super.readConfiguration();
		String typeName = readProperty(KEY_TYPE);
		// An empty or missing name keeps the current type; an unknown name makes valueOf throw
		// IllegalArgumentException.
		if (typeName != null && typeName.length() > 0) {
			type = NameIdFormatKerberosTrustedSPOption.valueOf(typeName);
		}
	}

	@Override
	public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
		// The node must exist before the type property is set, and writeConfiguration runs last.
		super.createConfiguration(parent, CFG_SUB_PATH);
		// No property is written for a null type, so reading back gives the default.
		if (type != null) {
			setProperty(KEY_TYPE, type.name());
		}
		super.writeConfiguration();
	}

	@Override
	public NameIdFormatKerberosTrustedSPOption getType() {
		return type;
	}

	@Override
	public void setType(NameIdFormatKerberosTrustedSPOption type) {
		this.type = type;
	}

	@Override
	public SAML2NameIdFormat getNameIdFormat() {
		return SAML2NameIdFormat.KERBEROS;
	}

	@Override
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN, type, super.toString());
	}
}
