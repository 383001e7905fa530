// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * ASN.1 INTEGER.
 */
public class INTEGER extends ASN1Object {

  private final BigInteger value;

  public INTEGER(int value) {
    this.value = BigInteger.valueOf(value);
  }

  public INTEGER(BigInteger value) {
    this.value = value;
  }

  /** The value (BigInteger). */
  public Object getValue() {
    return value;
  }

  ASN1Primitive toPrimitive() {
    return new ASN1Integer(value);
  }
}
