package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

/**
 * Configuration of a name ID format: whether it is supported and the UME attribute that holds
 * the name identifier.
 */
public interface SAML2NameIdFormat {

    /**
     * When false, the UME attribute settings below are not used for this format.
     */
    boolean isSupported();

    String getUMEAttributeName();

    String getUMEAttributeNamespace();

    /**
     * @return the name ID format this configuration is for.
     */
    com.sap.security.saml2.cfg.enums.SAML2NameIdFormat getNameIdFormat();
}
