// Stand-in (replacement) for the IAIK crypto library's provider (iaik.security.provider): a JCA provider named "IAIK" over BouncyCastle.
package iaik.security.provider;

import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The provider "IAIK": key store types "IAIKKeyStore" and "KeyStore" (PKCS#12 files, also usable in memory), RSA
 * and 3DES ciphers (3DES with mode and padding from the transformation) and 3DES keys, handed on to
 * BouncyCastle's implementations; X.509 certificates read as iaik.x509.X509Certificate.
 */
public class IAIK extends Provider {

  private static final long serialVersionUID = 1L;

  public IAIK() {
    super("IAIK", "1.0", "Stand-in IAIK provider over BouncyCastle");
    // Only these six services are registered, so any other algorithm asked of "IAIK" is not found
    // here; the IAIK provider itself also offers digests, signatures and AES, among others.
    put("KeyStore.IAIKKeyStore", "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
    put("KeyStore.KeyStore", "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
    put("Cipher.RSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
    put("Cipher.3DES", "org.bouncycastle.jcajce.provider.symmetric.DESede$ECB");
    put("KeyGenerator.3DES", "org.bouncycastle.jcajce.provider.symmetric.DESede$KeyGenerator");
    put("CertificateFactory.X.509", X509CertificateFactory.class.getName());
  }

  /** The certificate factory "X.509": certificates of the IAIK type over the JDK's. */
  public static class X509CertificateFactory extends CertificateFactorySpi {

    private final CertificateFactory jdk;

    public X509CertificateFactory() throws CertificateException {
      jdk = CertificateFactory.getInstance("X.509", Security.getProvider("SUN"));
    }

    public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
      return new X509Certificate(jdk.generateCertificate(in).getEncoded());
    }

    public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
      List<Certificate> certificates = new ArrayList<>();
      for (Certificate certificate : jdk.generateCertificates(in)) {
        certificates.add(new X509Certificate(certificate.getEncoded()));
      }
      return certificates;
    }

    public CRL engineGenerateCRL(InputStream in) throws CRLException {
      return jdk.generateCRL(in);
    }

    public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
      return jdk.generateCRLs(in);
    }

    public CertPath engineGenerateCertPath(InputStream in) throws CertificateException {
      return jdk.generateCertPath(in);
    }

    public CertPath engineGenerateCertPath(InputStream in, String encoding) throws CertificateException {
      return jdk.generateCertPath(in, encoding);
    }

    public CertPath engineGenerateCertPath(List<? extends Certificate> certificates) throws CertificateException {
      return jdk.generateCertPath(certificates);
    }

    public Iterator<String> engineGetCertPathEncodings() {
      return jdk.getCertPathEncodings();
    }
  }

  /** Installs the provider (once), after the ones installed already. */
  public static void addAsProvider() {
    synchronized (IAIK.class) {
      if (Security.getProvider("IAIK") == null) {
        Security.addProvider(new IAIK());
      }
    }
  }

  /** Installs the provider (once) in first place: its certificates are those of the JVM. */
  public static void addAsJDK14Provider() {
    synchronized (IAIK.class) {
      if (Security.getProvider("IAIK") == null) {
        Security.insertProviderAt(new IAIK(), 1);
      }
    }
  }
}
