package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.security.Key;

/**
 * A SAML 2.0 token that can be encrypted (Assertion, NameID, NewID, Attribute).
 */
public interface SAML2EncryptableToken
{
	/**
	 * Encrypts the token.
	 * 
	 * @param recipientPublicKey
	 *            the public key of the recipient, which encrypts the generated data key.
	 * @param algorithmURI
	 *            the identifier of the data encryption algorithm.
	 * @return the encrypted token.
	 * @throws SAML2Exception
	 *             if the encryption fails.
	 */
	public SAML2EncryptedToken encrypt(Key recipientPublicKey, String algorithmURI) throws SAML2Exception;
}
