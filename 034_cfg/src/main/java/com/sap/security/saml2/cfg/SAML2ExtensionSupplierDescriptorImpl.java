/*
 * Describes one extension supplier as a pair: the supplier name and the SAML2MessageType it
 * handles, stored under "supplier_name" and "message_type" in an anonymous sub-configuration.
 * Reading converts the stored type text back with the enum's valueOf. Writing stores type.name(),
 * so a written descriptor reads back as the same constant. The setters change only the fields, and
 * createAndWriteConfiguration persists them.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2ExtensionSupplierDescriptor;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ExtensionSupplierSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.lib.extensions.SAML2MessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ExtensionSupplierDescriptorImpl extends SAML2AnonymousSubCfgObjectBase implements SAML2ExtensionSupplierDescriptor, SAML2ExtensionSupplierSetter{
	
	private static final Logger logger = LoggerFactory.getLogger(SAML2ExtensionSupplierDescriptorImpl.class);
	
	/**
	 * Storage keys shared by the read and write paths.
	 */
	private static final String KEY_NAME = "supplier_name";
	private static final String KEY_TYPE = "message_type";
	
	private String name;
	private SAML2MessageType type;
	
	public SAML2ExtensionSupplierDescriptorImpl(){
	}
	
	public SAML2ExtensionSupplierDescriptorImpl(final SAML2CfgObject parent, final String subPath, final String propertySheet) {
		super(parent, subPath, propertySheet);		
	}
	
	@Override
	protected void readConfiguration() {
		readConfiguration(false);
	}

	@Override
	protected void readConfiguration(boolean isWriteMode) {
		name = readProperty(KEY_NAME);
		try {
			// Stored text that names no SAML2MessageType constant throws IllegalArgumentException.
			// That is caught and logged as a warning, and type keeps its previous value, which is
			// null on a new object.
			type = SAML2MessageType.valueOf(readProperty(KEY_TYPE));
		} catch(IllegalArgumentException e) {
			if (logger.isWarnEnabled()) {
				logger.warn("Unknown message type for supplier descriptor {}: {} ", name, readProperty(KEY_TYPE));
			}
		}
	}

	@Override
	protected void createAndWriteConfiguration(final SAML2CfgObject parent, final String subPath) throws CfgStorageException {
		// Creates the sub-configuration under the parent before any properties are set on it.
		super.createConfiguration(parent, subPath);
		setProperty(KEY_NAME, name);
		// type must be set before writing because name() is called on it. The enum constant name
		// is exactly what valueOf expects when the value is read back.
		setProperty(KEY_TYPE, type.name());
		
		super.writeConfiguration();
	}


	public String getName() {
		return name;
	}

	public SAML2MessageType getType() {
		return type;
	}
	
	/**
	 * Renders as "[supplier: <name>, type: <type>]", with null shown as "null".
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("supplier: ").append(name);
		sb.append(", ");
		sb.append("type: ").append(type);
		sb.append("]");
		
		return sb.toString();
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setType(SAML2MessageType type) {
		this.type = type;
	}

}
