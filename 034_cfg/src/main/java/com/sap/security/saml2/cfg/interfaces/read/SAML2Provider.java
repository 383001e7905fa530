package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * SAML2 provider.
 * <p/>
 * <p/>
 * Defined in SSOAPI.
 *
 *
 */
public interface SAML2Provider {
    /**
     * Returns the name of the provider.
     *
     * @return The name of the provider.
     */
    String getName();

    /**
     * Returns the id of the provider.
     * 
     * @return the id of the provider.
     */
    byte[] getID();

    /**
     * Return the <code>Certificate</code> for encryption.
     *
     * @return the <code>Certificate</code> for encryption
     * @throws SAML2ConfigurationException if error in obtaining certificate
     */
    Certificate getCertificateForEncryption() throws SAML2ConfigurationException;

    /**
     * Return the <code>Certificate</code> for signature.
     *
     * @return the <code>Certificate</code> for signature
     * @throws SAML2ConfigurationException if error in obtaining certificate
     */
    Certificate getCertificateForSignature() throws SAML2ConfigurationException;

    /**
     * Return the <code>PublicKey</code> for encryption.
     *
     * @return the <code>PublicKey</code> for encryption
     * @throws SAML2ConfigurationException if error in obtaining public key
     */
    PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException;
}
