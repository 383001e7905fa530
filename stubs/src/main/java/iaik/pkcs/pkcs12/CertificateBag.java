// Stand-in (replacement) for the IAIK crypto library (iaik.pkcs): called members only, over the JDK and BouncyCastle.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/** A certificate of a PKCS#12 file. */
public class CertificateBag extends Attributes {

  private final X509Certificate certificate;

  CertificateBag(X509Certificate certificate) {
    this.certificate = certificate;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    X509Certificate[] certs = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++) {
      certs[i] = bags[i].getCertificate();
    }
    return certs;
  }
}
