/*
 * Manages keystores addressed by view name. A caller can check keystoreExists, call
 * createKeystore, then getKeystore, read entries with readKeyEntry and persist changes with
 * storeKeystore. The interface also grants permissions on a view and pulls details out of
 * certificates.
 */
package com.sap.security.saml2.cfg.interfaces.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public interface SAML2CfgKeystoreService
{
    /**
     * The newline sits inside each delimiter, so BEGIN_CERTIFICATE + base64Body + END_CERTIFICATE
     * yields three lines with no extra separators.
     */
    String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n";
    String END_CERTIFICATE = "\n-----END CERTIFICATE-----";

    KeyStore getKeystore(String keystoreViewName) throws SAML2ConfigurationException;

    void storeKeystore(KeyStore keystore, String keystoreViewName) throws SAML2ConfigurationException;

    void refresh();

    boolean keystoreExists(String keystoreViewName) throws SAML2ConfigurationException;

    void createKeystore(String keystoreViewName) throws SAML2ConfigurationException;

    Key readKeyEntry(KeyStore keystore, String alias) throws SAML2ConfigurationException;

    String getCertificateExtendedInfo(String certURLEncoded) throws Exception;

    String[] getCommonNameRDNs(X509Certificate trustedCertificate) throws Exception;

    void grantKeystorePermissions(String keystoreViewName) throws SAML2ConfigurationException;
}
