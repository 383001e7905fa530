// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;

/**
 * ASN.1 NULL.
 */
public class NULL extends ASN1Object {

  public NULL() {
  }

  /** Null. */
  public Object getValue() {
    return null;
  }

  ASN1Primitive toPrimitive() {
    return DERNull.INSTANCE;
  }

  public String toString() {
    return "NULL";
  }
}
