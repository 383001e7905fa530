package com.sap.security.api.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.api.saml.toolkit.type.QName;

/**
 * Represents AuthorityBinding as defined in SAML Core specification 2.4.3.2.
 */
public interface AuthorityBinding
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return The AuthorityKind attribute: the query element the authority answers.
	 */
	public QName getAuthorityKind();

	/**
	 * @return The Location attribute: where the authority can be reached.
	 */
	public AnyURI getLocation();

	/**
	 * @return The Binding attribute: the protocol binding to use.
	 */
	public AnyURI getBinding();
}
