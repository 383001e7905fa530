package com.sap.security.saml2.lib.interfaces.assertions;

import java.security.cert.X509Certificate;

/**
 * The KeyInfo of an XML signature (or of a metadata KeyDescriptor): the key name and the X.509
 * certificate it holds.
 */
public interface SAML2SignatureKeyInfo
{
	/**
	 * @return the first KeyName, or null.
	 */
	public String getKeyName();

	/**
	 * @return the first X.509 certificate, or null.
	 */
	public X509Certificate getX509Certificate();

	/**
	 * @return the first X.509 certificate as base64 text, or null.
	 */
	public String getX509CertificateBase64();
}
