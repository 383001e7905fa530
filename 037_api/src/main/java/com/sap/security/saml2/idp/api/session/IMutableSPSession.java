package com.sap.security.saml2.idp.api.session;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

/**
 * Changeable SP session, written with the IdP session it belongs to.
 */
public interface IMutableSPSession extends ISPSession {

	/**
	 * Changes to this SP session are written through commit on the related IdP session.
	 */
	public IMutableIdPSession getRelatedIdPSession();

	public void setSubjectNameID(SAML2NameID subjectNameID);

	public void setStatus(SessionStatus status);

	/**
	 * @return whether the session has changes not yet written to the database
	 */
	public boolean hasBeenModified();
}
