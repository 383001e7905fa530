/*
 * Carries one SAML2 message with its context; the constructor stores the local and trusted
 * provider names, the local provider's type, the message type and the message, and the getters
 * return them unchanged.
 */
package com.sap.security.saml2.lib.extensions;

import com.sap.security.saml2.lib.interfaces.extensions.SAML2MessageDescriptor;

import org.w3c.dom.Document;

public class SAML2MessageDescriptorImpl implements SAML2MessageDescriptor
{
	private String localProviderName;
	private String trustedProviderName;
	private SAML2ProviderType localProviderType;
	private SAML2MessageType messageType;
	/**
	 * The constructor checks no argument, so any field may be null; the Document is kept by
	 * reference, so changes made through getSAML2Message are seen by every holder of this
	 * descriptor.
	 */
	private Document message;
	
	public SAML2MessageDescriptorImpl(String localProviderName,
			String trustedProviderName, SAML2ProviderType localProviderType,
			SAML2MessageType messageType, Document message)
	{
		this.localProviderName = localProviderName;
		this.trustedProviderName = trustedProviderName;
		this.localProviderType = localProviderType;
		this.messageType = messageType;
		this.message = message;
	}
	
	public String getLocalProviderName()
	{
		return localProviderName;
	}
	
	public SAML2ProviderType getLocalProviderType()
	{
		return localProviderType;
	}
	
	public SAML2MessageType getMessageType()
	{
		return messageType;
	}
	
	public Document getSAML2Message()
	{
		return message;
	}
	
	public String getTrustedProviderName()
	{
		return trustedProviderName;
	}
}
