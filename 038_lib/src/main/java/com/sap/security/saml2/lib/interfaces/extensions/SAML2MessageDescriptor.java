package com.sap.security.saml2.lib.interfaces.extensions;

import com.sap.security.saml2.lib.extensions.SAML2MessageType;
import com.sap.security.saml2.lib.extensions.SAML2ProviderType;

import org.w3c.dom.Document;

/**
 * Describes a message passed to an extension supplier: sender, receiver, provider type, message type and the message as DOM.
 */
public interface SAML2MessageDescriptor {

    public String getLocalProviderName();

    /**
     * Tells whether the local provider acts as identity or service provider.
     */
    public SAML2ProviderType getLocalProviderType();

    public SAML2MessageType getMessageType();

    /**
     * The outgoing message as DOM, for suppliers that read it.
     */
    public Document getSAML2Message();

    public String getTrustedProviderName();

}
