// Stand-in (replacement) for the IAIK crypto library's PKCS #7 classes (iaik.pkcs.pkcs7): called members
// only, parsing with BouncyCastle's CMS ASN.1 classes and signing/verifying with the JDK.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;

/**
 * PKCS #7 SignedData over content given as bytes.
 */
public class SignedData extends SignedDataStream {

  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms) {
    super(content, digestAlgorithms);
  }

  public String toString() {
    return "SignedData[" + (getSignerInfos() == null ? 0 : getSignerInfos().length) + " signer(s)]";
  }
}
