/*
 * Interface for a LogoutRequest, extending the request base. The subject is given as a plain or
 * encrypted NameID and can only be read here. Session indexes, reason and the NotOnOrAfter expiry
 * can be set.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.Date;
import java.util.List;

/**
 * The SAML 2.0 LogoutRequest message.
 */
public interface SAML2LogoutRequest extends SAML2RequestBase
{
	public SAML2NameID getNameID();

	public SAML2EncryptedNameID getEncryptedNameID();

	/**
	 * @return the session indexes, empty if none.
	 */
	public List<String> getSessionIndex();

	public void setSessionIndex(List<String> sessionIndexes);

	public String getReason();

	public void setReason(String reason);

	public Date getNotOnOrAfter();

	public void setNotOnOrAfter(Date notOnOrAfter);
}
