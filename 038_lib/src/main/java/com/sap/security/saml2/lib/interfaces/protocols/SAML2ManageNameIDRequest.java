package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;

/**
 * The SAML 2.0 ManageNameIDRequest message: a new identifier (plain or encrypted) for a name
 * identifier, or the termination of its use.
 */
public interface SAML2ManageNameIDRequest extends SAML2RequestBase
{
	public SAML2NameID getNameID();

	public SAML2EncryptedNameID getEncryptedNameID();

	/**
	 * A request carries exactly one of NewID, NewEncryptedID or Terminate.
	 */
	public SAML2NewID getNewID();

	public void setNewID(SAML2NewID newID);

	public SAML2EncryptedNewID getEncryptedNewID();

	public void setEncryptedNewID(SAML2EncryptedNewID newID);

	/**
	 * True ends the use of the name identifier instead of replacing it.
	 */
	public boolean isTerminate();

	public void setTerminate(boolean isTerminate);
}
