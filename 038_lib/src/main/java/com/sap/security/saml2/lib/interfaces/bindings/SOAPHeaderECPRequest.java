/*
 * Interface for the ecp:Request SOAP header block. Besides the actor, mustUnderstand and generate
 * of SOAPHeaderEntry, it holds the issuer NameID, a list of IDP entries, a human-readable provider
 * name and the IsPassive flag.
 */
package com.sap.security.saml2.lib.interfaces.bindings;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.List;

/**
 * The ecp:Request header block.
 */
public interface SOAPHeaderECPRequest extends SOAPHeaderEntry
{
	public SAML2NameID getIssuer();

	public void setIssuer(SAML2NameID issuer);

	public List<SAML2IDPEntry> getIDPList();

	public void setIDPList(List<SAML2IDPEntry> idps);

	public String getProviderName();

	public void setProviderName(String humanReadableName);

	public boolean isPassive();

	public void setPassive(boolean isPassive);
}
