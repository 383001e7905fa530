package com.sap.security.api.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.type.AnyURI;

/**
 * Represents AttributeDesignator as defined in SAML Core specification 2.4.5.1.
 */
public interface AttributeDesignator
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return The AttributeName attribute.
	 */
	public String getAttributeName();

	/**
	 * @return The AttributeNamespace attribute.
	 */
	public AnyURI getAttributeNamespace();
}
