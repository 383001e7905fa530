// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;

/**
 * ASN.1 SET (DER: components sorted by their encoding).
 */
public class SET extends ConstructedType {

  public SET() {
  }

  ASN1Primitive toPrimitive() {
    return new DERSet(vector());
  }
}
