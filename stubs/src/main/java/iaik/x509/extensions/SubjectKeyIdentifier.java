// Stand-in (replacement) for the IAIK crypto library's X.509 classes (iaik.x509): called members only, over the JDK's certificates and BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * The subject key identifier extension (2.5.29.14): the SHA-1 hash of the subject's public key
 * bits, or a given value.
 */
public class SubjectKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

  private byte[] keyIdentifier;

  public SubjectKeyIdentifier() {
  }

  public SubjectKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  /** The identifier of the key: SHA-1 of its subjectPublicKey bit string. */
  public SubjectKeyIdentifier(PublicKey publicKey) {
    byte[] bits = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getPublicKeyData().getBytes();
    SHA1Digest sha1 = new SHA1Digest();
    sha1.update(bits, 0, bits.length);
    keyIdentifier = new byte[sha1.getDigestSize()];
    sha1.doFinal(keyIdentifier, 0);
  }

  public byte[] get() {
    return keyIdentifier;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public byte[] getEncodedValue() throws X509ExtensionException {
    try {
      return new DEROctetString(keyIdentifier).getEncoded();
    } catch (IOException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public void init(byte[] encodedValue) throws X509ExtensionInitException {
    try {
      keyIdentifier = ASN1OctetString.getInstance(encodedValue).getOctets();
    } catch (RuntimeException e) {
      throw new X509ExtensionInitException("Bad SubjectKeyIdentifier: " + e.getMessage());
    }
  }
}
