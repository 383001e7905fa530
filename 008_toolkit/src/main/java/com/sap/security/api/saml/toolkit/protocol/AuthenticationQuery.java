package com.sap.security.api.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.type.AnyURI;

/**
 * AuthenticationQuery as defined in SAML Core specification Section 2.2.2.
 */
public interface AuthenticationQuery extends SubjectQuery
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * 
	 * Gets the AuthenticationMethod specified in this
	 * AuthenticationQuery, if it was specified.
	 * @return The AuthenticationMethod specified, or <code>null</code>
	 * if not.
	 */
	AnyURI getAuthenticationMethod();
}
