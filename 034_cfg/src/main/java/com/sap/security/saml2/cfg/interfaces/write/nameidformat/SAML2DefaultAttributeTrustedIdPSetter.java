package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

/**
 * Setter for one default attribute applied on user creation for a trusted IdP. The UME attribute
 * is identified by name, namespace and alias, and it takes the fixed default value.
 */
public interface SAML2DefaultAttributeTrustedIdPSetter {

    /**
     * Sets the name of a new UME attribute which is set to the configured value
     *
     * @param umeAttributeName the name of a new UME attribute which is set to the configured value
     */
    void setUMEAttributeName(String umeAttributeName);

    /**
     * Sets the namespace of the UME attribute which is set to the configured value
     *
     * @param umeAttributeNamespace the namespace of the UME attribute which is set to the configured value
     */
    void setUMEAttributeNamespace(String umeAttributeNamespace);

    /**
     * Sets the alias of the UME attribute which is set to the configured value
     *
     * @param umeAttributeAlias the alias of the UME attribute which is set to the configured value
     */
    void setUMEAttributeAlias(String umeAttributeAlias);

    /**
     * Sets the value of a new UME attribute which is set to the configured value
     *
     * @param defaultValue the value the UME attribute is set to
     */
    void setDefaultValue(String defaultValue);
}
