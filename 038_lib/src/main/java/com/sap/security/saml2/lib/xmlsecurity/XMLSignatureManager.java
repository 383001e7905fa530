package com.sap.security.saml2.lib.xmlsecurity;

/**
 * Provides the XML signature implementation of the library.
 */
public final class XMLSignatureManager {

	/**
	 * Created once when the class loads; every caller gets this same instance.
	 */
	private static final XMLSignature INSTANCE = new XMLSignatureDOM();

	private XMLSignatureManager() {
	}

	/**
	 * @return the XML signature implementation (stateless, shared).
	 */
	public static XMLSignature getXMLSignatureInstance() {
		return INSTANCE;
	}
}
