// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

/**
 * Failure to encode or decode ASN.1.
 */
public class CodingException extends Exception {

  private static final long serialVersionUID = 1L;

  public CodingException(String message) {
    super(message);
  }
}
