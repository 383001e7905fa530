package com.sap.security.api.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.assertion.Subject;

/**
 * SubjectQuery as defined in SAML Core specification Section 2.2.
 */
public interface SubjectQuery
    extends Query
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * Retrieves the subject of the query.
	 * @return The Subject.
	 */
	public Subject getSubject();
}
