package com.sap.security.saml2.idp.api.session;

import java.util.Date;

import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

/**
 * Read-only view of the session a service provider holds within an IdP session.
 */
public interface ISPSession {

	public String getSessionIndex();

	public String getSPName();

	public Date getCreationDate();

	public Date getModificationDate();

	public SessionStatus getStatus();

	/**
	 * This and getSubjectNameIDInternal are the only getters here that can fail with
	 * IdPIdentityStoreException.
	 */
	public SAML2NameID getSubjectNameID() throws IdPIdentityStoreException;

	/**
	 * The subject NameID as held by the session, without loading it from the identity store.
	 */
	public SAML2NameID getSubjectNameIDInternal() throws IdPIdentityStoreException;

	public IIdPSession getRelatedIdPSession();

	public boolean isMutable();
}
