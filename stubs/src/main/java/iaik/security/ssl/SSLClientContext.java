// Stand-in for the IAIK SSL library (iaik.security.ssl): called members only, over the JDK's javax.net.ssl.
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The SSL context of a client, with the credentials offered for client authentication.
 */
public class SSLClientContext extends SSLContext {

  public SSLClientContext() {
  }

  /** @param chain the certificate chain, end-entity certificate first */
  public void addClientCredentials(X509Certificate[] chain, PrivateKey key) {
    addClientCredentials(new KeyAndCert(chain, key));
  }

  public void addClientCredentials(KeyAndCert keyAndCert) {
    credentials.add(keyAndCert);
    changed();
  }
}
