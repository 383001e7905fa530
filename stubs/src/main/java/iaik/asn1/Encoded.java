// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A decoded ASN.1 value of a type without a class of its own here (BIT STRING, BOOLEAN, other
 * strings and times): kept as it was read and encoded again unchanged.
 */
final class Encoded extends ASN1Object {

  private final ASN1Primitive primitive;

  Encoded(ASN1Primitive primitive) {
    this.primitive = primitive;
  }

  /** The DER encoding (byte[]). */
  public Object getValue() {
    try {
      return primitive.getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  ASN1Primitive toPrimitive() {
    return primitive;
  }

  public String toString() {
    return primitive.toString();
  }
}
