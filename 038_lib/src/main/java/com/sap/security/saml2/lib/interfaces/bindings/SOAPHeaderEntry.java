package com.sap.security.saml2.lib.interfaces.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * A SOAP header block of the PAOS binding and the ECP profile.
 */
public interface SOAPHeaderEntry
{
	/**
	 * @return the SOAP actor of the header block.
	 */
	public String getActor();

	/**
	 * @return the SOAP mustUnderstand flag of the header block.
	 */
	public boolean isMustUnderstand();

	/**
	 * @return the XML of the header block.
	 * @throws SAML2Exception
	 *             if the header block cannot be generated.
	 */
	public String generate() throws SAML2Exception;
}
