package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2PredefinedUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.write.SAML2CfgUMEAttributeSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

/**
 * SAML2 policy IdP UME attribute.
 */
public class SAML2CfgUMEAttributeImpl extends SAML2AnonymousSubCfgObjectBase
		implements SAML2CfgUMEAttribute, SAML2CfgUMEAttributeSetter {
	
	private static final long serialVersionUID = 1L;
	
	private final static String TOSTRING_PATTERN = "alias: {0}, name: {1}, namespace: {2}, is custom: {3}, cfg path: {4}";
	
	private static final String KEY_ALIAS = "alias";
	private static final String KEY_NAME = "name";
	private static final String KEY_NAMESPACE = "namespace";
	private static final String KEY_IS_CUSTOM = "isCustom";
	
	private String alias;
	private String name;
	private String namespace;
	private Boolean isCustom;

	/**
	 * Constructor
	 */
	public SAML2CfgUMEAttributeImpl() {
		
	}
	
	/**
	 * Constructor
	 * @param parent the parent configuration object.
	 * @param subPath the sub path.
	 * @param propertySheet the property sheet.
	 */
	public SAML2CfgUMEAttributeImpl(SAML2CfgObject parent, String subPath, String propertySheet) {
		super(parent, subPath, propertySheet);
	}

	@Override
	protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath)
			throws CfgStorageException {
		
		// The entry must be created before setProperty is called, because the properties below are
		// written into it.
		super.createConfiguration(parent, subPath);
		
		// attributes not predefined are custom ones
		if(SAML2PredefinedUMEAttribute.getUMEAttributeByAlias(alias) != null) {
			// Callers cannot set the custom flag themselves. It is derived from the alias: an
			// alias found among the predefined UME attributes is stored as not custom, and any
			// other alias, including null, is stored as custom.
			setProperty(KEY_IS_CUSTOM, false);
		} else {
			setProperty(KEY_IS_CUSTOM, true);
		}
		
		// Alias, name and namespace are stored exactly as set. Values are not checked, and null
		// values are passed on unchanged.
		setProperty(KEY_ALIAS, alias);
		setProperty(KEY_NAME, name);
		setProperty(KEY_NAMESPACE, namespace);
		
		// Stays last so that the custom flag and all three attributes are persisted together.
		super.writeConfiguration();
	}	

	@Override
	protected void readConfiguration() {
		// The plain read delegates to the read-only form, so both paths load the same fields.
		readConfiguration(false);
	}

	@Override
	protected void readConfiguration(boolean isWriteMode) {
		this.alias = readProperty(KEY_ALIAS);
		this.name = readProperty(KEY_NAME);
		this.namespace = readProperty(KEY_NAMESPACE);
		// A missing flag in storage is read as false, meaning not custom.
		this.isCustom = readBooleanProperty(KEY_IS_CUSTOM, false);
	}
	
	/**
	 * Get alias.
	 * @return See description of interface {@link SAML2CfgUMEAttribute#getAlias()}.
	 */
	public String getAlias() {
		return this.alias;
	}
	
	/**
	 * Get name.
	 * @return See description of interface {@link SAML2CfgUMEAttribute#getName()}.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Get namespace
	 * @return See description of interface {@link SAML2CfgUMEAttribute#getNamespace()}.
	 */
	public String getNamespace() {
		return this.namespace;
	}
	
	/**
	 * Is custom
	 * @return See description of interface {@link SAML2CfgUMEAttribute#isCustom()}.
	 */	
	public boolean isCustom() {
		// isCustom is null until the object is read from storage, so a new unsaved object reports
		// false.
		return (isCustom != null) ? isCustom.booleanValue() : false;
	}
	
	/**
	 * Set alias.
	 * @param alias See description of interface {@link SAML2CfgUMEAttributeSetter#setAlias(String)}.
	 */	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * Set name.
	 * @param name See description of interface {@link SAML2CfgUMEAttributeSetter#setName(String)} .
	 */	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Set namespace.
	 * @param namespace See description of interface {@link SAML2CfgUMEAttributeSetter#setNamespace(String)} .
	 */		
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	
	/**
	 * The flag prints as null on an object that has not been read. The last field is the base
	 * object's own text.
	 */
	public String toString() {
		return MessageFormat.format(TOSTRING_PATTERN, 
				this.alias,
				this.name, 
				this.namespace,
				this.isCustom,
				super.toString());
	}
}
