// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERUTCTime;

/**
 * ASN.1 UTCTime, given as its string (YYMMDDhhmmssZ).
 */
public class UTCTime extends ASN1Object {

  private final String value;

  public UTCTime(String value) {
    this.value = value;
  }

  /** The time string (String). */
  public Object getValue() {
    return value;
  }

  ASN1Primitive toPrimitive() {
    return new DERUTCTime(value);
  }
}
