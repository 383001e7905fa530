// Stand-in (replacement) for the IAIK crypto library's utilities (iaik.utils): called members only, over the JDK.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * A private key with its certificate chain (own certificate first).
 */
public class KeyAndCertificate {

  private final PrivateKey privateKey;
  private final X509Certificate[] certificateChain;

  public KeyAndCertificate(PrivateKey privateKey, X509Certificate[] certificateChain) {
    this.privateKey = privateKey;
    this.certificateChain = certificateChain;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public X509Certificate[] getCertificateChain() {
    return certificateChain;
  }
}
