package com.sap.security.saml2.lib.interfaces;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A SAML 2.0 token that carries an enveloped XML signature (assertions and protocol messages).
 */
public interface SAML2SignableToken
{
	/**
	 * Signs the token.
	 * 
	 * @param privKey
	 *            the private key to sign with.
	 * @throws SAML2Exception
	 *             if signing failed.
	 */
	public void sign(PrivateKey privKey) throws SAML2Exception;

	/**
	 * Signs the token and puts the certificate into the signature KeyInfo.
	 * 
	 * @throws SAML2Exception
	 *             if signing failed.
	 */
	public void sign(PrivateKey privKey, Certificate certificate) throws SAML2Exception;

	/**
	 * Verifies the signature of the token.
	 * 
	 * @param senderCert
	 *            the certificate of the signer.
	 * @throws SAML2Exception
	 *             if the token is not signed or the signature is not valid.
	 */
	public void validateSignature(Certificate senderCert) throws SAML2Exception;

	/**
	 * @return true if the token holds a signature.
	 */
	public boolean isSigned();

	/**
	 * @return the KeyInfo of the signature, or null.
	 */
	public SAML2SignatureKeyInfo getSignatureKeyInfo();
}
