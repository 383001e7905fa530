package com.sap.security.api.saml.toolkit.assertion;

/**
 * Represents SubjectLocality as defined in SAML Core specification 2.4.3.1.
 */
public interface SubjectLocality
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return The IPAddress attribute, or <code>null</code> if not specified.
	 */
	public String getIPAddress();

	/**
	 * @return The DNSAddress attribute, or <code>null</code> if not specified.
	 */
	public String getDNSAddress();
}
