/*
 * Splits read and write permission checks; being void, each can report a denied check only by
 * throwing SAML2ConfigurationException.
 */
package com.sap.security.saml2.cfg.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

public interface SAML2CfgSecurityChecker
{
    void checkReadPermission() throws SAML2ConfigurationException;

    void checkWritePermission() throws SAML2ConfigurationException;
}
