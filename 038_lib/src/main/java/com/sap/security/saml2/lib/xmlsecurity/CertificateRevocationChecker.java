package com.sap.security.saml2.lib.xmlsecurity;

import java.security.cert.X509Certificate;

/**
 * Platform adapter that checks the revocation status of a certificate.
 */
public interface CertificateRevocationChecker {

  /**
   * @param profile
   *            the revocation check profile configured for the library.
   * @param certificate
   *            the certificate to check.
   * @return false if the certificate is revoked.
   */
  boolean isValid(String profile, X509Certificate certificate);
}
