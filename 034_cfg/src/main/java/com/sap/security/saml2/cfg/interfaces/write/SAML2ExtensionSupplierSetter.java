package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.lib.extensions.SAML2MessageType;

/**
 * Written to a configuration within a {@link SAML2ModifiableTrustedIdP}.
 */
public interface SAML2ExtensionSupplierSetter
{
    void setName(String name);

    /**
     * Ties the named supplier to one SAML2 message type.
     */
    void setType(SAML2MessageType type);
}
