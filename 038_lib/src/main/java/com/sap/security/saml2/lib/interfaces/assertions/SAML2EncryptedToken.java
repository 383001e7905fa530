package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * An encrypted SAML 2.0 token (EncryptedAssertion, EncryptedID, NewEncryptedID, EncryptedAttribute).
 */
public interface SAML2EncryptedToken
{
	/**
	 * @return the JAXB representation of the encrypted element.
	 * @throws SAML2Exception
	 *             if the conversion fails.
	 */
	public Object convertToSAMLGenerator() throws SAML2Exception;
}
