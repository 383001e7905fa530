/*
 * Holds the X.509 subject name setting of a trusted identity provider, a single option type stored
 * under the "x509" node. The parent constructor reads it after the base class reads its keys;
 * createAndWriteConfiguration creates the node, sets the type and writes.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatX509TrustedIdPOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedIdPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

public class SAML2NameIdFormatX509TrustedIdPImpl
		extends SAML2NameIdFormatCfgObjectBaseTrustedIdP
		implements SAML2NameIdFormatX509TrustedIdP, SAML2NameIdFormatX509TrustedIdPSetter {

	private static final String TOSTRING_PATTERN = "type: {0}, {1}";

	public static final String CFG_SUB_PATH = "x509";
	private static final String KEY_TYPE = "type";

	/**
	 * Stays USER_ATTRIBUTE when the stored type is missing or empty.
	 */
	private NameIdFormatX509TrustedIdPOption type = NameIdFormatX509TrustedIdPOption.USER_ATTRIBUTE;

	public SAML2NameIdFormatX509TrustedIdPImpl() {
	}

	public SAML2NameIdFormatX509TrustedIdPImpl(final SAML2CfgObject parent) {
		super(parent, CFG_SUB_PATH);
		this.readConfiguration();
	}

	@Override
	protected void readConfiguration() {
		super.readConfiguration();

		final String typeName = this.readProperty(KEY_TYPE);
		// Non-empty text must match a constant name, or valueOf throws IllegalArgumentException.
		if (typeName != null && typeName.length() > 0) {
			this.type = NameIdFormatX509TrustedIdPOption.valueOf(typeName);
		}
	}

	@Override
	public void createAndWriteConfiguration(final SAML2CfgObject parent) throws CfgStorageException {
		// The node must exist before the type key is set, and is written only after it.
		super.createConfiguration(parent, CFG_SUB_PATH);

		// A null type leaves the key unwritten.
		if (this.type != null) {
			this.setProperty(KEY_TYPE, this.type.name());
		}

		super.writeConfiguration();
	}

	@Override
	public NameIdFormatX509TrustedIdPOption getType() {
		return this.type;
	}

	@Override
	public void setType(final NameIdFormatX509TrustedIdPOption type) {
		this.type = type;
	}

	@Override
	public SAML2NameIdFormat getNameIdFormat() {
		return SAML2NameIdFormat.X509_SUBJECT_NAME;
	}

	@Override
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN, this.type, super.toString());
	}

}
