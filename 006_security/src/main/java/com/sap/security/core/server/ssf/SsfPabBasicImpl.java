package com.sap.security.core.server.ssf;

import com.sap.tc.logging.Location;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A list of trusted certificates (the "PAB"): a certificate is trusted when it is valid now and is
 * one of them or is issued and signed by one of them.
 */
public class SsfPabBasicImpl {

  private static final Location loc = Location.getLocation(SsfPabBasicImpl.class);

  private final X509Certificate[] trusted;

  public SsfPabBasicImpl(X509Certificate[] trustedCertificates) {
    // A null array leaves the list empty, so no certificate is trusted.
    this.trusted = trustedCertificates == null ? new X509Certificate[0] : trustedCertificates;
  }

  public boolean isTrusted(X509Certificate cert) {
    String me = "isTrusted(X509Certificate)";
    loc.entering(me, new Object[] {cert == null ? null : cert.getSubjectX500Principal()});
    boolean result = false;
    try {
      if (cert != null) {
        // This throws for a certificate that is expired or not yet valid. The outer catch then
        // leaves result false, and no trusted entry is looked at.
        cert.checkValidity(new Date());
        for (int i = 0; i < trusted.length && !result; i++) {
          if (trusted[i] == null) {
            continue;
          }
          if (trusted[i].equals(cert)) {
            result = true;
          } else if (trusted[i].getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            // A matching issuer name is not enough. The certificate is trusted only if its
            // signature verifies with this entry's key; otherwise the next entry is tried.
            try {
              cert.verify(trusted[i].getPublicKey());
              result = true;
            } catch (Exception e) {
              loc.catching(e);
            }
          }
        }
      }
    } catch (Exception e) {
      // expired or not yet valid
      loc.catching(e);
    }
    loc.exiting(Boolean.valueOf(result));
    return result;
  }
}
