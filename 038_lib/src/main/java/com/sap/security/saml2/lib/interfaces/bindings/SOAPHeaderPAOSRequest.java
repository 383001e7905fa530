/*
 * Interface for the paos:Request header block: the responseConsumerURL, the service, and a message
 * ID that can be set.
 */
package com.sap.security.saml2.lib.interfaces.bindings;

/**
 * The paos:Request header block.
 */
public interface SOAPHeaderPAOSRequest extends SOAPHeaderEntry
{
	public String getResponseConsumerURL();

	public String getService();

	public String getMessageID();

	public void setMessageID(String messageID);
}
