// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * ASN.1 OCTET STRING.
 */
public class OCTET_STRING extends ASN1Object {

  private final byte[] value;

  public OCTET_STRING(byte[] value) {
    this.value = value;
  }

  /** The octets (byte[]). */
  public Object getValue() {
    return value;
  }

  /** The octets (byte[]), for constructed encodings too. */
  public byte[] getWholeValue() {
    return value;
  }

  ASN1Primitive toPrimitive() {
    return new DEROctetString(value);
  }
}
