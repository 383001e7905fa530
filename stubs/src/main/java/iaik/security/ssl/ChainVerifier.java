// Stand-in for the IAIK SSL library (iaik.security.ssl): called members only, over the JDK's javax.net.ssl.
package iaik.security.ssl;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Verifies the certificate chain a server presents: every certificate must be valid now, each one
 * must be signed by the next, and the chain must contain or end at a trusted certificate. With no
 * trusted certificate, no chain is accepted.
 */
public class ChainVerifier {

  private final List<X509Certificate> trustedCertificates = new ArrayList<X509Certificate>();

  public void addTrustedCertificate(X509Certificate certificate) {
    trustedCertificates.add(certificate);
  }

  /**
   * @param chain the peer's chain, end-entity certificate first
   * @param peerHost the host name the connection was opened to (may be null)
   * @return true if the chain is accepted
   */
  public boolean verifyChain(X509Certificate[] chain, String peerHost) {
    if (chain == null || chain.length == 0) {
      return false;
    }
    try {
      for (int i = 0; i < chain.length; i++) {
        chain[i].checkValidity();
        if (isTrusted(chain[i])) {
          return true;
        }
        if (i + 1 < chain.length) {
          chain[i].verify(chain[i + 1].getPublicKey());
        }
      }
      X509Certificate last = chain[chain.length - 1];
      for (X509Certificate trusted : trustedCertificates) {
        if (trusted.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
          try {
            last.verify(trusted.getPublicKey());
            trusted.checkValidity();
            return true;
          } catch (Exception e) {
            // try the next certificate with this subject
          }
        }
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean isTrusted(X509Certificate certificate) {
    for (X509Certificate trusted : trustedCertificates) {
      if (trusted.equals(certificate)) {
        return true;
      }
    }
    return false;
  }
}
