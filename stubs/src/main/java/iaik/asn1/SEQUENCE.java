// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * ASN.1 SEQUENCE.
 */
public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
  }

  /** @param indefiniteLength ignored: DER always encodes with definite length */
  public SEQUENCE(boolean indefiniteLength) {
  }

  ASN1Primitive toPrimitive() {
    return new DERSequence(vector());
  }
}
