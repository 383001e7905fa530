package com.sap.security.saml2.idp.api.idstore;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

/**
 * Interface definition of an authenticated subject.
 * 
 */

public interface IAuthenticatedSubject extends ISubject {

	/**
	 * Returns the subject name id of the authentication instant specified by
	 * the authentication context class reference.
	 * 
	 * @return the name id
	 */
	public SAML2NameID getAuthenticatedSubjectNameID();

	/**
	 * Returns the URI of the authentication context class reference defining the
	 * method used to authenticate the user.
	 * 
	 * @return URI of the authentication context class reference defining the
	 *         method used to authenticate the user
	 */
	public String getSuccessfulAuthnContextClassRef();

}
