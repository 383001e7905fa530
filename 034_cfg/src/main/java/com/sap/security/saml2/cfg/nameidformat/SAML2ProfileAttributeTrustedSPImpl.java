/*
 * Holds one mapping between a SAML2 attribute (name and format) and a UME attribute (name,
 * namespace, alias) as a configuration sub-object, storing the five values as string properties
 * and loading them back. createAndWriteConfiguration creates the entry, sets each property and
 * then writes it. readConfiguration fills the fields and, when no alias was stored, fills the
 * alias from the UME attributes of the grandparent trusted SP object. Getters and setters only
 * touch the in-memory fields, so a change reaches storage only through a later write.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2AnonymousSubCfgObjectBase;
import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.SAML2TrustedSPImpl;
import com.sap.security.saml2.cfg.enums.SAML2AttributeFormat;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ProfileAttributeTrustedSPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ProfileAttributeTrustedSPImpl extends
		SAML2AnonymousSubCfgObjectBase implements
		SAML2ProfileAttributeTrustedSP, SAML2ProfileAttributeTrustedSPSetter {

	private static final long serialVersionUID = 1L;

	/**
	 * Used only for the warning logged when a referenced UME attribute cannot be found while
	 * reading.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SAML2ProfileAttributeTrustedSPImpl.class);

	private static final String TOSTRING_PATTERN = "SAML2 attribute name: {0}, SAML2 attribute format: {1}, UME attribute alias: {2}, UME attribute name: {3}, UME attribute namespace: {4}, cfg path: {5}";
	
	/**
	 * Property keys for the five fields; the read and the write must use the same key for each
	 * field, or a stored value is not found on reload.
	 */
	private static final String KEY_SAML2_ATTRIBUTE_NAME = "saml2_attr_name";
	private static final String KEY_SAML2_ATTRIBUTE_FORMAT = "saml2_attr_format";
	private static final String KEY_UME_ATTRIBUTE_NAME = "ume_attr_name";
	private static final String KEY_UME_ATTRIBUTE_NAMESPACE = "ume_attr_namespace";
	private static final String KEY_UME_ATTRIBUTE_ALIAS = "ume_attr_alias";
	
	private String saml2AttrName;
	private SAML2AttributeFormat saml2AttrFormat;
	private String umeAttrName;
	private String umeAttrNamespace;
	private String umeAttrAlias;

	public SAML2ProfileAttributeTrustedSPImpl()
	{
		super();
	}
	
	public SAML2ProfileAttributeTrustedSPImpl(SAML2CfgObject parent, String subPath, String propertySheet)
	{
		super(parent, subPath, propertySheet);
	}

	public SAML2ProfileAttributeTrustedSPImpl(SAML2CfgObject parent, String subPath, String propertySheet, boolean isWriteMode)
	{
		super(parent, subPath, propertySheet, isWriteMode);
	}

	@Override
	protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException
	{
		// Creation comes first and the write comes last, so the write persists the properties set
		// between them.
		super.createConfiguration(parent, subPath);
		
		//set only those properties that should be persisted into the storage
		setProperty(KEY_SAML2_ATTRIBUTE_NAME, saml2AttrName);
		// The format is stored by its name, which is the string readConfiguration later passes to
		// SAML2AttributeFormat.getAttributeFormat; a null format is passed on as null.
		setProperty(KEY_SAML2_ATTRIBUTE_FORMAT, (saml2AttrFormat != null) ? saml2AttrFormat.getName() : null);
		setProperty(KEY_UME_ATTRIBUTE_ALIAS, umeAttrAlias);
		setProperty(KEY_UME_ATTRIBUTE_NAME, umeAttrName);
		setProperty(KEY_UME_ATTRIBUTE_NAMESPACE, umeAttrNamespace);
		
		super.writeConfiguration();
	}

	@Override
	protected void readConfiguration()
	{
		// The plain read delegates with isWriteMode false; the read below does not use the flag.
		readConfiguration(false);
	}
	
	@Override
	protected void readConfiguration(boolean isWriteMode)
	{
		saml2AttrName = readProperty(KEY_SAML2_ATTRIBUTE_NAME);
		
		String dbSAML2AttributeFormat = readProperty(KEY_SAML2_ATTRIBUTE_FORMAT);
		// When CfgUtils.isEmpty reports the stored format as empty, saml2AttrFormat is not reset
		// here and keeps any value it already had.
		if (!CfgUtils.isEmpty(dbSAML2AttributeFormat)) {
			saml2AttrFormat = SAML2AttributeFormat.getAttributeFormat(dbSAML2AttributeFormat);
		}
		
		umeAttrName = readProperty(KEY_UME_ATTRIBUTE_NAME);
		umeAttrNamespace = readProperty(KEY_UME_ATTRIBUTE_NAMESPACE);
		umeAttrAlias = readProperty(KEY_UME_ATTRIBUTE_ALIAS);

		//no stored alias: look it up in the UME attributes of the trusted SP
		if (umeAttrAlias == null && umeAttrName != null) {
			SAML2CfgObject identityFederationCfgObject = getParentCfgObject();
			// A missing parent or grandparent skips the lookup without a log entry, leaving the
			// alias null.
			if (identityFederationCfgObject != null) {
				SAML2CfgObject trustedSPCfgObject = identityFederationCfgObject.getParentCfgObject();
				if (trustedSPCfgObject != null) {
					SAML2CfgUMEAttribute umeAttribute = ((SAML2TrustedSPImpl)trustedSPCfgObject).getUMEAttribute(umeAttrName, umeAttrNamespace);
				
					if (umeAttribute != null) {
						//we have an alias, remember it
						umeAttrAlias = umeAttribute.getAlias();
					} else if (logger.isWarnEnabled()) {
						// When no matching UME attribute exists, the alias stays null and only
						// this warning is logged, so the read still completes.
						logger.warn("The configured UME attribute with name: {} and namespace: {}, cannot be found in the UME attributes defined in the local provider configuration", umeAttrName, umeAttrNamespace);
					}
				}
			}
		}
	}

	@Override
	public String getSAML2AttributeName()
	{
		return saml2AttrName;
	}

	@Override
	public SAML2AttributeFormat getSAML2AttributeFormat()
	{
		return saml2AttrFormat;
	}

	@Override
	public String getUMEAttributeAlias()
	{
		return umeAttrAlias;
	}

	@Override
	public String getUMEAttributeName()
	{
		return umeAttrName;
	}

	@Override
	public String getUMEAttributeNamespace()
	{
		return umeAttrNamespace;
	}
	
	/**
	 * Setters change only the fields. Setting a UME name or namespace here does not refresh the
	 * alias, which is derived only while reading.
	 */
	@Override
	public void setSAML2AttributeName(String name)
	{
		saml2AttrName = name;
	}

	@Override
	public void setSAML2AttributeFormat(SAML2AttributeFormat format)
	{
		saml2AttrFormat = format;
	}

	@Override
	public void setUMEAttributeAlias(String alias)
	{
		umeAttrAlias = alias;
	}

	@Override
	public void setUMEAttributeName(String name)
	{
		umeAttrName = name;
	}

	@Override
	public void setUMEAttributeNamespace(String namespace)
	{
		umeAttrNamespace = namespace;
	}

	/**
	 * MessageFormat prints null fields as the text null, and the base class toString fills the
	 * slot labelled cfg path.
	 */
	@Override
	public String toString()
	{
		//do not provide sensitive data, like passwords, to this method!
		return MessageFormat.format(TOSTRING_PATTERN, saml2AttrName, saml2AttrFormat, umeAttrAlias, umeAttrName, umeAttrNamespace, super.toString());
	}

}
