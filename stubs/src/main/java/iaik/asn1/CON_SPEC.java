// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * ASN.1 context specific tagged value ([tag] EXPLICIT unless implicit is asked for).
 */
public class CON_SPEC extends ASN1Object {

  private final int tag;
  private final ASN1Object value;
  private final boolean implicit;

  public CON_SPEC(int tag, ASN1Object value) {
    this(tag, value, false);
  }

  public CON_SPEC(int tag, ASN1Object value, boolean implicit) {
    this.tag = tag;
    this.value = value;
    this.implicit = implicit;
  }

  /** The tagged value (ASN1Object). */
  public Object getValue() {
    return value;
  }

  ASN1Primitive toPrimitive() {
    return new DERTaggedObject(!implicit, tag, value.toPrimitive());
  }
}
