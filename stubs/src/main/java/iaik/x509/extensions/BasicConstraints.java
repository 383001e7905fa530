// Stand-in (replacement) for the IAIK crypto library's X.509 classes (iaik.x509): called members only, over the JDK's certificates and BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;

import java.io.IOException;

/**
 * The basic constraints extension (2.5.29.19): whether the subject is a CA.
 */
public class BasicConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

  private boolean ca;

  public BasicConstraints(boolean ca) {
    this.ca = ca;
  }

  public boolean ca() {
    return ca;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public byte[] getEncodedValue() throws X509ExtensionException {
    try {
      return new org.bouncycastle.asn1.x509.BasicConstraints(ca).getEncoded();
    } catch (IOException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public void init(byte[] encodedValue) throws X509ExtensionInitException {
    try {
      // A path length constraint in the encoding is dropped here, unlike IAIK's class, which keeps
      // it.
      ca = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(encodedValue).isCA();
    } catch (RuntimeException e) {
      throw new X509ExtensionInitException("Bad BasicConstraints: " + e.getMessage());
    }
  }
}
