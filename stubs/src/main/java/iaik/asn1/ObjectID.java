// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * ASN.1 OBJECT IDENTIFIER, with the registered ones the callers name.
 */
public class ObjectID extends ASN1Object {

  public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "pkcs7-data");
  public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2", "pkcs7-signedData");
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
  public static final ObjectID country = new ObjectID("2.5.4.6", "countryName", "C");
  public static final ObjectID organization = new ObjectID("2.5.4.10", "organizationName", "O");
  public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "organizationalUnitName", "OU");

  private final String id;
  private final String name;
  private final String shortName;

  public ObjectID(String id) {
    this(id, null, null);
  }

  public ObjectID(String id, String name) {
    this(id, name, null);
  }

  public ObjectID(String id, String name, String shortName) {
    new ASN1ObjectIdentifier(id); // checks the form of the id
    this.id = id;
    this.name = name;
    this.shortName = shortName;
  }

  public String getID() {
    return id;
  }

  public String getName() {
    return name != null ? name : id;
  }

  /** The ID (String). */
  public Object getValue() {
    return id;
  }

  ASN1Primitive toPrimitive() {
    return new ASN1ObjectIdentifier(id);
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && id.equals(((ObjectID) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return name != null ? name + " (" + id + ")" : id;
  }
}
