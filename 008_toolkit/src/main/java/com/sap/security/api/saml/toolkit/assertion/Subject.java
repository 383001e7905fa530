package com.sap.security.api.saml.toolkit.assertion;

/**
 * Represents Subject as defined in SAML Core specification 2.4.2.1.
 */
public interface Subject
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return The NameIdentifier, or <code>null</code> if not specified.
	 */
	public NameIdentifier getNameIdentifier();

	/**
	 * @return The SubjectConfirmation, or <code>null</code> if not specified.
	 */
	public SubjectConfirmation getSubjectConfirmation();
}
