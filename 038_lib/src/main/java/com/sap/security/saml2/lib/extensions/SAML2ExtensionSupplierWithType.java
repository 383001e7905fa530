/*
 * Pairs a supplier name with the message type it is registered under;
 * SAML2ExtensionService.getAllSuppliers builds one of these per registered name and type.
 */
package com.sap.security.saml2.lib.extensions;

import com.sap.security.saml2.lib.interfaces.extensions.read.SAML2ExtensionSupplierDescriptor;

public class SAML2ExtensionSupplierWithType implements
		SAML2ExtensionSupplierDescriptor {
	/**
	 * Package-private and not final, so code in this package can change them after construction.
	 */
	String supplierName;
	SAML2MessageType type;
	
	public SAML2ExtensionSupplierWithType(String supplierName, SAML2MessageType type) {
		this.supplierName = supplierName;
		this.type = type;
	}
	
	public String getName()
	{
		return supplierName;
	}
	
	public SAML2MessageType getType()
	{
		return type;
	}

}
