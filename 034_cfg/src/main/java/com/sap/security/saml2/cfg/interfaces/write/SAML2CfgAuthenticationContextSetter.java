package com.sap.security.saml2.cfg.interfaces.write;

/**
 * class for writing SAML2 Authentication Context into the configuration<br>
 */
public interface SAML2CfgAuthenticationContextSetter
{
    void setName(String name);

    void setAlias(String alias);

    /**
     * Integer and Boolean wrappers let a null value stand for an unset field.
     */
    void setRank(Integer rank);

    void setHTTP(Boolean http);

    void setHTTPS(Boolean https);

    void setInteractive(Boolean interactive);
}
