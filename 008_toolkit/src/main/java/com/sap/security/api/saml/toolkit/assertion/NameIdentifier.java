package com.sap.security.api.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.type.AnyURI;

/**
 * Represents NameIdentifier as defined in SAML Core specification 2.4.2.2.
 */
public interface NameIdentifier
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return The name of the subject.
	 */
	public String getValue();

	/**
	 * @return The NameQualifier attribute, or <code>null</code> if not specified.
	 */
	public String getNameQualifier();

	/**
	 * @return The Format attribute, or <code>null</code> if not specified.
	 */
	public AnyURI getFormat();
}
