/*
 * Interface for the paos:Response header block, carrying a refToMessageID that can be set.
 */
package com.sap.security.saml2.lib.interfaces.bindings;

/**
 * The paos:Response header block.
 */
public interface SOAPHeaderPAOSResponse extends SOAPHeaderEntry
{
	public String getRefToMessageID();

	public void setRefToMessageID(String id);
}
