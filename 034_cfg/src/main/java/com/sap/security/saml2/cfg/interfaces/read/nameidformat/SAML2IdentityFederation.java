package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

/**
 * Identity federation settings of a provider for one name ID format.
 */
public interface SAML2IdentityFederation {

    /**
     * @return the URI of the name ID format.
     */
    String getNameIdFormat();

    /**
     * False means this name ID format is not accepted for the provider.
     */
    boolean isSupported();
}
