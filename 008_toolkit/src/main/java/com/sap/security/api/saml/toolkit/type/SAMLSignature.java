package com.sap.security.api.saml.toolkit.type;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitProcessException;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Implementations of this interface provide access to methods of
 * signing, certificate and key manipulation and verification of SAMLObjects.
 * Some functionality is specifical to validation or signing
 * (this applies to handling of public and private keys and certificates).
 * Access is denied if the object is not instantiated for the 
 * respective type of handling.
 * 
 * Note that with some implementations, signing of objects can take
 * a noticeably long period of time.
 */
public interface SAMLSignature
{
    /**
     * Signing-only setter; throws IllegalStateException when the object was not set up for
     * signing.
     */
    public void setPrivateKey(PrivateKey key) throws IllegalStateException;

	/**
	 * Retrieves the private key assigned to this object.
	 * @throws IllegalStateException if object is not instantiated for signing.
	 * @return A private key for signing.
	 */
    public PrivateKey getPrivateKey() throws IllegalStateException;
	
    /**
     * Validation-only setter; throws IllegalStateException when the object was not set up for
     * validation.
     */
    public void setPublicKey(PublicKey key) throws IllegalStateException;
	
	/**
	 * Retrieves the public key assigned to this object.
	 * @throws IllegalStateException if object is not instantiated for validation.
	 * @return A public key for verification.
	 */
    public PublicKey getPublicKey() throws IllegalStateException;
	
    /**
     * The certificate is used for verification; throws IllegalStateException in the wrong mode.
     */
    public void setCertificate(Certificate certificate) throws IllegalStateException;
	
	/**
	 * Retrieves the certificate assigned to this object.
	 * @return A certificate for verification.
	 */
    public Certificate getCertificate() throws IllegalStateException;
	
	/**
	 * Verifies if signature is valid. This may take noticeable amounts of time.
	 * @throws IllegalStateException if the object is not instantiated for verification.
	 * @throws SAMLToolkitProcessException if verification failed.
	 */
    public boolean isValid() throws SAMLToolkitProcessException, IllegalStateException;

}
