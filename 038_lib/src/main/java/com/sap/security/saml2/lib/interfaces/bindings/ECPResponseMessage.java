package com.sap.security.saml2.lib.interfaces.bindings;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

/**
 * The response an ECP forwards to the service provider: the SAML 2.0 Response from the SOAP
 * body and the relay state from the ecp:RelayState header.
 */
public interface ECPResponseMessage
{
	public SAML2Response getSAML2Response();

	/**
	 * @return the relay state, or null.
	 */
	public String getRelayState();
}
