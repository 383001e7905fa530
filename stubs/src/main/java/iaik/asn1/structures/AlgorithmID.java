// Stand-in (replacement) for the IAIK crypto library's ASN.1 structures (iaik.asn1.structures): called
// members only, over the JDK and this project's iaik.asn1 stand-in.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * An algorithm identifier: its object ID and the JCA name of the algorithm.
 */
public class AlgorithmID implements ASN1Type {

  public static final AlgorithmID sha1 = new AlgorithmID(new ObjectID("1.3.14.3.2.26", "SHA-1"), "SHA-1");
  public static final AlgorithmID sha = sha1;
  public static final AlgorithmID md5 = new AlgorithmID(new ObjectID("1.2.840.113549.2.5", "MD5"), "MD5");
  public static final AlgorithmID dsa_With_SHA1 = new AlgorithmID(new ObjectID("1.2.840.10040.4.3", "dsaWithSHA1"), "SHA1withDSA");
  public static final AlgorithmID dsa = new AlgorithmID(new ObjectID("1.2.840.10040.4.1", "DSA"), "SHA1withDSA");
  public static final AlgorithmID rsaEncryption = new AlgorithmID(new ObjectID("1.2.840.113549.1.1.1", "rsaEncryption"), "RSA");

  private static final AlgorithmID[] KNOWN = { sha1, md5, dsa_With_SHA1, dsa, rsaEncryption,
      new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.2.1", "SHA-256"), "SHA-256"),
      new AlgorithmID(new ObjectID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption"), "SHA1withRSA"),
      new AlgorithmID(new ObjectID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption"), "SHA256withRSA") };

  private ObjectID algorithm;
  private String name;

  private AlgorithmID(ObjectID algorithm, String name) {
    this.algorithm = algorithm;
    this.name = name;
  }

  /** The identifier of the ASN.1 form (SEQUENCE { OID, parameters }). */
  public AlgorithmID(ASN1Object object) throws CodingException {
    decode(object);
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  /** The JCA name (e.g. "SHA-1", "SHA1withDSA"); the object ID for unknown algorithms. */
  public String getName() {
    return name;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (!name.endsWith("DSA")) {
      seq.addComponent(new NULL());
    }
    return seq;
  }

  public void decode(ASN1Object object) throws CodingException {
    if (!(object instanceof SEQUENCE) || ((SEQUENCE) object).countComponents() < 1
        || !(((SEQUENCE) object).getComponentAt(0) instanceof ObjectID)) {
      throw new CodingException("Not an algorithm identifier");
    }
    algorithm = (ObjectID) ((SEQUENCE) object).getComponentAt(0);
    name = algorithm.getID();
    for (int i = 0; i < KNOWN.length; i++) {
      if (KNOWN[i].algorithm.equals(algorithm)) {
        name = KNOWN[i].name;
      }
    }
  }

  public boolean equals(Object o) {
    return o instanceof AlgorithmID && algorithm.equals(((AlgorithmID) o).algorithm);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }

  public String toString() {
    return name;
  }
}
