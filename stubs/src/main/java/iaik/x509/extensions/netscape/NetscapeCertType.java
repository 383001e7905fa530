// Stand-in (replacement) for the IAIK crypto library's X.509 classes (iaik.x509): called members only, over the JDK's certificates and BouncyCastle.
package iaik.x509.extensions.netscape;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;

import java.io.IOException;

/**
 * The Netscape certificate type extension (2.16.840.1.113730.1.1): the uses of the certificate as
 * a bit mask whose bit i is bit i of the extension's bit string.
 */
public class NetscapeCertType extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1", "NetscapeCertType");

  public static final int SSL_CLIENT = 0x01;
  public static final int SSL_SERVER = 0x02;
  public static final int S_MIME = 0x04;
  public static final int OBJECT_SIGNING = 0x08;
  public static final int SSL_CA = 0x20;
  public static final int S_MIME_CA = 0x40;
  public static final int OBJECT_SIGNING_CA = 0x80;

  private int type;

  public NetscapeCertType(int type) {
    this.type = type;
  }

  public int get() {
    return type;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public byte[] getEncodedValue() throws X509ExtensionException {
    try {
      return new org.bouncycastle.asn1.misc.NetscapeCertType(toBitString(type)).getEncoded();
    } catch (IOException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public void init(byte[] encodedValue) throws X509ExtensionInitException {
    try {
      int bits = org.bouncycastle.asn1.DERBitString.getInstance(encodedValue).intValue();
      type = 0;
      for (int i = 0; i < 8; i++) {
        if ((bits & (1 << (7 - i))) != 0) {
          type |= 1 << i;
        }
      }
    } catch (RuntimeException e) {
      throw new X509ExtensionInitException("Bad NetscapeCertType: " + e.getMessage());
    }
  }

  private static int toBitString(int mask) {
    int bits = 0;
    for (int i = 0; i < 8; i++) {
      if ((mask & (1 << i)) != 0) {
        bits |= 1 << (7 - i);
      }
    }
    return bits;
  }
}
