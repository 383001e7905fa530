package com.sap.security.api.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.type.AnyURI;

/**
 * Represents Action as defined in SAML Core specification 2.4.4.1.
 */
public interface Action
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return The action.
	 */
	public String getValue();

	/**
	 * @return The Namespace attribute, or <code>null</code> if not specified.
	 */
	public AnyURI getNamespace();
}
