package com.sap.security.saml2.lib.xmlsecurity;

/**
 * Provides the XML encryption implementation of the library.
 */
public final class XMLEncryptionManager {

	/**
	 * Created once when the class loads; every caller gets this same shared instance.
	 */
	private static final XMLEncryption INSTANCE = new XMLEncryptionDOM();

	private XMLEncryptionManager() {
	}

	/**
	 * @return the XML encryption implementation (stateless, shared).
	 */
	public static XMLEncryption getXMLEncryptionInstance() {
		return INSTANCE;
	}
}
