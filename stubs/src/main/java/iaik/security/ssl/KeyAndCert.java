// Stand-in for the IAIK SSL library (iaik.security.ssl): called members only, over the JDK's javax.net.ssl.
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain (end-entity certificate first).
 */
public class KeyAndCert {

  private final X509Certificate[] certificateChain;
  private final PrivateKey privateKey;

  public KeyAndCert(X509Certificate[] certificateChain, PrivateKey privateKey) {
    this.certificateChain = certificateChain;
    this.privateKey = privateKey;
  }

  public X509Certificate[] getCertificateChain() {
    return certificateChain;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }
}
