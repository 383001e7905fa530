package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Provider;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Base of the custom providers: the provider name and its certificates, given through the
 * constructor and setters instead of being read from the configuration repository.
 */
public abstract class SAML2ProviderCustomImpl implements SAML2Provider {

    private final String name;
    private X509Certificate signingCertificate;
    private X509Certificate encryptionCertificate;

    /**
     * @param name
     *            the mandatory provider name.
     * @throws IllegalArgumentException
     *             if the name is empty.
     */
    public SAML2ProviderCustomImpl(String name) throws IllegalArgumentException {
        // Null and empty names are rejected; a blank name such as a single space still passes.
        if (name == null || name.length() < 1) {
            throw new IllegalArgumentException("Provider name is mandatory argument.");
        }
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The ID is the SHA-1 hash of the provider name, as for the configured providers.
     */
    @Override
    public byte[] getID() {
        try {
            // Derived the same way as for configured providers, so equal names give equal IDs.
            return SAML2Utils.calculateSha1Hash(name);
        } catch (Exception e) {
            // Keeps the 20-byte length of a SHA-1 digest when hashing fails.
            return new byte[20];
        }
    }

    /**
     * The certificates are not final: setters may replace them after construction, and null clears
     * one.
     */
    public void setSigningCertificate(X509Certificate signingCertificate) {
        this.signingCertificate = signingCertificate;
    }

    public void setEncryptionCertificate(X509Certificate encryptionCertificate) {
        this.encryptionCertificate = encryptionCertificate;
    }

    @Override
    public Certificate getCertificateForSignature() throws SAML2ConfigurationException {
        return signingCertificate;
    }

    @Override
    public Certificate getCertificateForEncryption() throws SAML2ConfigurationException {
        return encryptionCertificate;
    }

    /**
     * Returns null when no encryption certificate was given.
     */
    @Override
    public PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException {
        // Taken from the encryption certificate, so it follows the latest setEncryptionCertificate
        // call.
        return encryptionCertificate != null ? encryptionCertificate.getPublicKey() : null;
    }
}
