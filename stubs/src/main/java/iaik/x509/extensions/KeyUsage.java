// Stand-in (replacement) for the IAIK crypto library's X.509 classes (iaik.x509): called members only, over the JDK's certificates and BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;

import java.io.IOException;

/**
 * The key usage extension (2.5.29.15). The usages are a bit mask whose bit i is bit i of the
 * extension's bit string (digitalSignature = 1, nonRepudiation = 2, keyEncipherment = 4, ...).
 */
public class KeyUsage extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

  public static final int digitalSignature = 0x01;
  public static final int nonRepudiation = 0x02;
  public static final int keyEncipherment = 0x04;
  public static final int dataEncipherment = 0x08;
  public static final int keyAgreement = 0x10;
  public static final int keyCertSign = 0x20;
  public static final int cRLSign = 0x40;
  public static final int encipherOnly = 0x80;
  public static final int decipherOnly = 0x100;

  private int usage;

  public KeyUsage(int usage) {
    this.usage = usage;
  }

  public int get() {
    return usage;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public byte[] getEncodedValue() throws X509ExtensionException {
    try {
      return new org.bouncycastle.asn1.x509.KeyUsage(Bits.toBitString(usage)).getEncoded();
    } catch (IOException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public void init(byte[] encodedValue) throws X509ExtensionInitException {
    try {
      usage = Bits.fromBitString(org.bouncycastle.asn1.DERBitString.getInstance(encodedValue).intValue());
    } catch (RuntimeException e) {
      throw new X509ExtensionInitException("Bad KeyUsage: " + e.getMessage());
    }
  }
}
