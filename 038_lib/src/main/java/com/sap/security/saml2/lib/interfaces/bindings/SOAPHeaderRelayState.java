package com.sap.security.saml2.lib.interfaces.bindings;

/**
 * The ecp:RelayState header block.
 */
public interface SOAPHeaderRelayState extends SOAPHeaderEntry
{
	/**
	 * The RelayState sent back to the service provider together with the response.
	 */
	public String getRelayState();
}
