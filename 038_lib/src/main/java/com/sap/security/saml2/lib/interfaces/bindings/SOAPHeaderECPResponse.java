package com.sap.security.saml2.lib.interfaces.bindings;

/**
 * The ecp:Response header block.
 */
public interface SOAPHeaderECPResponse extends SOAPHeaderEntry
{
	/**
	 * The ECP compares this URL with the one the service provider asked for before it forwards the
	 * response.
	 */
	public String getAssertionConsumerServiceURL();
}
