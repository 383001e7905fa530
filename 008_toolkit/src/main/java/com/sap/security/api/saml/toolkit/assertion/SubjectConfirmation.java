package com.sap.security.api.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Iterator;

/**
 * Represents SubjectConfirmation as defined in SAML Core specification 2.4.2.3.
 */
public interface SubjectConfirmation
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * Adds a ConfirmationMethod.
	 * @param confirmationMethod URI reference identifying the method.
	 */
	public void addConfirmationMethod(AnyURI confirmationMethod);

	/**
	 * @return Iterator over all added ConfirmationMethods (AnyURI).
	 */
	public Iterator getConfirmationMethodIterator();

	/**
	 * @return The SubjectConfirmationData, or <code>null</code> if not specified.
	 */
	public Object getSubjectConfirmationData();

	/**
	 * @return The KeyInfo, or <code>null</code> if not specified.
	 */
	public Object getKeyInfo();
}
