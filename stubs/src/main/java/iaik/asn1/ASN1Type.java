// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

/**
 * A type that converts to and from its ASN.1 form.
 */
public interface ASN1Type {

  public ASN1Object toASN1Object() throws CodingException;

  public void decode(ASN1Object object) throws CodingException;
}
