package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

/**
 * Common profile attribute setter that maps a SAML 2.0 attribute name to a UME attribute given by
 * name, namespace and alias.
 */
public interface SAML2ProfileAttributeSetter {

    /**
     * Sets a new name of the SAML 2.0 attribute which is set to the configured value signed or not.
     *
     * @param attributeName the new name of the SAML 2.0 attribute which is sent signed or not
     */
    void setSAML2AttributeName(String attributeName);

    /**
     * Sets the name of the UME attribute to obtain from the IdP.
     *
     * @param umeAttributeName Sets the name of the UME attribute to obtain
     */
    void setUMEAttributeName(String umeAttributeName);

    /**
     * Sets the namespace of the UME attribute to obtain from the IdP.
     *
     * @param umeAttributeNamespace Sets the namespace of the UME attribute to obtain
     */
    void setUMEAttributeNamespace(String umeAttributeNamespace);

    /**
     * Sets the alias of the UME attribute to obtain from the IdP.
     *
     * @param umeAttributeAlias Sets the alias of the UME attribute to obtain
     */
    void setUMEAttributeAlias(String umeAttributeAlias);
}
