// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

/**
 * Helpers for building ASN.1 values.
 */
public final class ASN {

  private ASN() {
  }

  /** A SET OF the ASN.1 forms of the given values. */
  public static SET createSetOf(ASN1Type[] values) throws CodingException {
    SET set = new SET();
    for (int i = 0; i < values.length; i++) {
      set.addComponent(values[i].toASN1Object());
    }
    return set;
  }
}
