// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * DER encoding and decoding of ASN.1 values.
 */
public final class DerCoder {

  private DerCoder() {
  }

  public static byte[] encode(ASN1Object object) {
    try {
      return object.toPrimitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException("DER encoding failed: " + e.getMessage());
    }
  }

  public static ASN1Object decode(byte[] encoding) throws CodingException {
    ASN1Primitive p;
    try {
      p = ASN1Primitive.fromByteArray(encoding);
    } catch (IOException e) {
      throw new CodingException("Not a DER encoding: " + e.getMessage());
    } catch (RuntimeException e) {
      throw new CodingException("Not a DER encoding: " + e.getMessage());
    }
    return ASN1Object.fromPrimitive(p);
  }
}
