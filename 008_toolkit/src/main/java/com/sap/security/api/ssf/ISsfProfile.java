package com.sap.security.api.ssf;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A secure store and forward (SSF) profile: a private key with its certificate chain, used for
 * signing and for presenting the owner's certificate.
 */
public interface ISsfProfile {

  /**
   * @return this profile's private key.
   */
  public PrivateKey getPrivateKey();

  /**
   * @return this profile's certificate, the first element of the chain, or <code>null</code> if
   *         the chain is empty.
   */
  public X509Certificate getCertificate();

  /**
   * @return this profile's certificate chain, starting with the own certificate.
   */
  public X509Certificate[] getCertificateChain();
}
