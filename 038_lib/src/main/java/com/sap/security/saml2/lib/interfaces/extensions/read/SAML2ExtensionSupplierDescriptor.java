package com.sap.security.saml2.lib.interfaces.extensions.read;

import com.sap.security.saml2.lib.extensions.SAML2MessageType;

/**
 * Names an extension supplier and the message type it is registered for.
 */
public interface SAML2ExtensionSupplierDescriptor {

    public String getName();

    /**
     * The same supplier name can be registered for several message types.
     */
    public SAML2MessageType getType();

}
