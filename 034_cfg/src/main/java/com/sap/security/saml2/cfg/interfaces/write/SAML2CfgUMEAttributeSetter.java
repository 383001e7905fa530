package com.sap.security.saml2.cfg.interfaces.write;

/**
 * class for writing SAML2 UME attribute data into the configuration<br>
 */
public interface SAML2CfgUMEAttributeSetter
{
    void setAlias(String alias);

    void setName(String name);

    void setNamespace(String namespace);
}
