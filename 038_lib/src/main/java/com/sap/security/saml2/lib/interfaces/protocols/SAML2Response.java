/*
 * Interface for a Response, extending the status response base. It exposes the plain assertions
 * and the encrypted assertions as two separate lists.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;

import java.util.List;

/**
 * The SAML 2.0 Response message, carrying assertions.
 */
public interface SAML2Response extends SAML2ResponseBase
{
	public List<SAML2Assertion> getAssertions();

	public List<SAML2EncryptedAssertion> getEncryptedAssertions();
}
