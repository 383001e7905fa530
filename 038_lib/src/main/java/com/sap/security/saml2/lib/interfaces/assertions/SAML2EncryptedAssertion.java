package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.Key;

/**
 * Defines behavior of the SAML2 Core Encrypted Assertion element as described in the SAML 2.0 Core specification.
 */
public interface SAML2EncryptedAssertion extends SAML2EncryptedToken
{
	
	/**
	 * Converts XML representation of the Encrypted Assertion into an object used to interact with OpenSAML.
	 * @return OpenSAML API representation of the
	 *         Encrypted Assertion
	 * @throws SAML2Exception if thrown during unmarshalling.
	 */
	public Object convertToSAMLGenerator() throws SAML2Exception;

	/**
	 * Returns the XML representation of the Encrypted Assertion.
	 * 
	 * @return XML Representation of the Encrypted Assertion.
	 * @throws SAML2Exception if the generation fails.
	 */
	public String generate() throws SAML2Exception;

	/**
	 * Decrypts the original Assertion contained by the Encrypted Assertion
	 * using the given key.
	 * 
	 * @param key
	 *            the key to be used for decryption
	 * @return the decrypted Assertion.
	 * @throws SAML2Exception
	 *             if thrown during decryption.
	 */
	public SAML2Assertion decrypt(Key key) throws SAML2Exception;
}
