package com.sap.security.api.saml.toolkit.assertion;

/**
 * Represents SubjectStatement as defined in SAML Core specification 2.4.1.
 */
public interface SubjectStatement extends Statement
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return The Subject of this statement.
	 */
	public Subject getSubject();
}
