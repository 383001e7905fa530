package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;
import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;

/**
 * JAXB implementation of the KeyInfo of a signature or of a metadata KeyDescriptor.
 */
public class SAML2SignatureKeyInfoImpl extends SAML2KeyInfoJxbImpl implements SAML2SignatureKeyInfo {

	/**
	 * Adds nothing to the parent class; it exists to implement SAML2SignatureKeyInfo.
	 */
	public SAML2SignatureKeyInfoImpl(KeyInfoType jaxbKeyInfo) {
		super(jaxbKeyInfo);
	}
}
