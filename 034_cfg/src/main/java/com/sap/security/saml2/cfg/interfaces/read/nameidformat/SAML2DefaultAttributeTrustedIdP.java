package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

/**
 * A user attribute with a default value, set on users created for a trusted identity provider.
 */
public interface SAML2DefaultAttributeTrustedIdP {

    String getUMEAttributeAlias();

    String getUMEAttributeName();

    String getUMEAttributeNamespace();

    /**
     * Used as the value of the UME attribute named by name and namespace.
     */
    String getDefaultValue();
}
