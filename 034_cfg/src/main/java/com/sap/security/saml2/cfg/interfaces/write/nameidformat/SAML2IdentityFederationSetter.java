package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

/**
 * Base setter for identity federation. It holds only the supported flag and the name ID format;
 * the trusted IdP variant extends it.
 */
public interface SAML2IdentityFederationSetter {

    /**
     * Enable the identity federation configuration to allow with the incoming assertions to create new users or
     * update local existing users.
     *
     * @param supported Enables the identity federation configuration
     */
    void setSupported(Boolean supported);

    /**
     * Uri or name of the identity federation configuration
     *
     * @param nameIdFormat Uri or name of the identity federation configuration
     */
    void setNameIdFormat(String nameIdFormat);
}
