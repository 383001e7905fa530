// Stand-in (replacement) for the IAIK crypto library (iaik.pkcs): called members only, over the JDK and BouncyCastle.
package iaik.pkcs;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

/**
 * The certificates of a PKCS#7 (signed-data, certificates only) structure.
 */
public class PKCS7CertList {

  private final X509Certificate[] certificates;

  public PKCS7CertList(InputStream in) throws PKCSParsingException, IOException {
    try {
      Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
      certificates = new X509Certificate[certs.size()];
      int i = 0;
      for (Iterator<? extends Certificate> it = certs.iterator(); it.hasNext();) {
        certificates[i++] = new X509Certificate(it.next().getEncoded());
      }
    } catch (CertificateException e) {
      throw new PKCSParsingException("Not a PKCS#7 certificate list: " + e.getMessage());
    }
  }

  public X509Certificate[] getCertificateList() {
    return certificates;
  }
}
