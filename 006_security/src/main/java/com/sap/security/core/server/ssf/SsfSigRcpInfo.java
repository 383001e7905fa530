package com.sap.security.core.server.ssf;

import java.security.cert.X509Certificate;

/**
 * A signer (of a verified signature) or a recipient (of an encryption), given by its certificate.
 */
public class SsfSigRcpInfo {

  public X509Certificate cert;

  public SsfSigRcpInfo(X509Certificate cert) {
    this.cert = cert;
  }

  public String toString() {
    // A null certificate prints "null" instead of throwing. Otherwise the subject name is printed
    // in RFC 2253 form.
    return cert == null ? "null" : cert.getSubjectX500Principal().getName();
  }
}
