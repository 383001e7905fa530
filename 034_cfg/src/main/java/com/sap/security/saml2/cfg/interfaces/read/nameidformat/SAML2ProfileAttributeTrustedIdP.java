package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

/**
 * A user profile attribute taken from a trusted identity provider's assertions.
 */
public interface SAML2ProfileAttributeTrustedIdP {

    /**
     * Only the identity provider side has a mandatory flag; the service provider side has an
     * attribute format instead.
     */
    boolean isMandatory();

    String getSAML2AttributeName();

    String getUMEAttributeAlias();

    String getUMEAttributeName();

    String getUMEAttributeNamespace();
}
