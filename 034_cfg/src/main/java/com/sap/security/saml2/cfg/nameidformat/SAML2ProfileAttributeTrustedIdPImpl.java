/*
 * Maps one SAML2 attribute name to a UME attribute, given by name, namespace and alias, with a
 * mandatory flag, all stored under a caller-given sub path and property sheet. readConfiguration
 * loads the five keys and, when no alias is stored but a name is, looks the alias up among the UME
 * attributes of the trusted identity provider two levels up the parent chain.
 * createAndWriteConfiguration creates the node, sets all five keys and writes them, so setter
 * changes persist only through that call.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2AnonymousSubCfgObjectBase;
import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.SAML2TrustedIdPImpl;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ProfileAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ProfileAttributeTrustedIdPImpl extends SAML2AnonymousSubCfgObjectBase
		implements SAML2ProfileAttributeTrustedIdP, SAML2ProfileAttributeTrustedIdPSetter {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(SAML2ProfileAttributeTrustedIdPImpl.class);

	private static final String TOSTRING_PATTERN = "SAML2 attribute name: {0}, is mandatory: {1}, UME attribute alias: {2}, UME attribute name: {3}, UME attribute namespace: {4} cfg path: {5}";
	private static final String KEY_SAML2_ATTRIBUTE_NAME = "saml2_attr_name";
	private static final String KEY_IS_MANDATORY = "mandatory";
	private static final String KEY_UME_ATTRIBUTE_NAME = "ume_attr_name";
	private static final String KEY_UME_ATTRIBUTE_NAMESPACE = "ume_attr_namespace";
	private static final String KEY_UME_ATTRIBUTE_ALIAS = "ume_attr_alias";

	private String saml2AttrName;
	private boolean mandatory;
	private String umeAttrName;
	private String umeAttrNamespace;
	private String umeAttrAlias;

	public SAML2ProfileAttributeTrustedIdPImpl() {
	}

	public SAML2ProfileAttributeTrustedIdPImpl(final SAML2CfgObject parent, final String subPath,
			final String propertySheet) {
		this(parent, subPath, propertySheet, false);
	}

	/**
	 * The write-mode flag and property sheet go straight to the base class.
	 */
	public SAML2ProfileAttributeTrustedIdPImpl(final SAML2CfgObject parent, final String subPath,
			final String propertySheet, final boolean isWriteMode) {
		super(parent, subPath, propertySheet, isWriteMode);
	}

	@Override
	protected void createAndWriteConfiguration(final SAML2CfgObject parent, final String subPath)
			throws CfgStorageException {
		super.createConfiguration(parent, subPath);

		this.setProperty(KEY_SAML2_ATTRIBUTE_NAME, this.saml2AttrName);
		// Boxed so the flag is stored through the same setProperty call as the other values.
		this.setProperty(KEY_IS_MANDATORY, Boolean.valueOf(this.mandatory));
		this.setProperty(KEY_UME_ATTRIBUTE_ALIAS, this.umeAttrAlias);
		this.setProperty(KEY_UME_ATTRIBUTE_NAME, this.umeAttrName);
		this.setProperty(KEY_UME_ATTRIBUTE_NAMESPACE, this.umeAttrNamespace);

		super.writeConfiguration();
	}

	@Override
	protected void readConfiguration() {
		// The no-argument form reads as if not in write mode.
		this.readConfiguration(false);
	}

	@Override
	protected void readConfiguration(final boolean isWriteMode) {
		this.saml2AttrName = this.readProperty(KEY_SAML2_ATTRIBUTE_NAME);
		// Only the text "true", in any case, makes the attribute mandatory; "false" is the
		// fallback for this lookup.
		this.mandatory = Boolean.parseBoolean(this.readProperty(KEY_IS_MANDATORY, "false"));
		this.umeAttrName = this.readProperty(KEY_UME_ATTRIBUTE_NAME);
		this.umeAttrNamespace = this.readProperty(KEY_UME_ATTRIBUTE_NAMESPACE);
		this.umeAttrAlias = this.readProperty(KEY_UME_ATTRIBUTE_ALIAS);

		// Resolves a missing alias from the name and namespace; an alias that is stored, or a
		// missing name, skips the lookup.
		if (this.umeAttrAlias == null && this.umeAttrName != null) {
			final SAML2CfgObject identityFederationCfgObject = this.getParentCfgObject();
			if (identityFederationCfgObject != null) {
				// The grandparent is reached through the parent, and either being null ends the
				// lookup with the alias still null.
				final SAML2CfgObject trustedIdPCfgObject = identityFederationCfgObject.getParentCfgObject();
				if (trustedIdPCfgObject != null) {
					// The cast requires the grandparent to be a SAML2TrustedIdPImpl, whose
					// getUMEAttribute does the name and namespace match.
					final SAML2CfgUMEAttribute umeAttribute = ((SAML2TrustedIdPImpl) trustedIdPCfgObject)
							.getUMEAttribute(this.umeAttrName, this.umeAttrNamespace);
					if (umeAttribute != null) {
						this.umeAttrAlias = umeAttribute.getAlias();
					} else {
						// No match leaves the alias null and only logs a warning, so reading goes
						// on.
						if (logger.isWarnEnabled()) {
							logger.warn(
									"The configured UME attribute with name: {} and namespace: {}, cannot be found in the UME attributes defined in the local provider configuration",
									this.umeAttrName, this.umeAttrNamespace);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isMandatory() {
		return this.mandatory;
	}

	@Override
	public String getSAML2AttributeName() {
		return this.saml2AttrName;
	}

	@Override
	public String getUMEAttributeAlias() {
		return this.umeAttrAlias;
	}

	@Override
	public String getUMEAttributeName() {
		return this.umeAttrName;
	}

	@Override
	public String getUMEAttributeNamespace() {
		return this.umeAttrNamespace;
	}

	@Override
	public void setMandatory(final boolean isMandatory) {
		this.mandatory = isMandatory;
	}

	@Override
	public void setSAML2AttributeName(final String name) {
		this.saml2AttrName = name;
	}

	@Override
	public void setUMEAttributeAlias(final String alias) {
		// A set alias is written as is; the lookup above runs only on a read with no stored alias.
		this.umeAttrAlias = alias;
	}

	@Override
	public void setUMEAttributeName(final String name) {
		this.umeAttrName = name;
	}

	@Override
	public void setUMEAttributeNamespace(final String namespace) {
		this.umeAttrNamespace = namespace;
	}

	@Override
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN, this.saml2AttrName, this.mandatory, this.umeAttrAlias,
				this.umeAttrName, this.umeAttrNamespace, super.toString());
	}

}
