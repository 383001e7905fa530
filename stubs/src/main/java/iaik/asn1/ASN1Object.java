// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERPrintableString;

/**
 * An ASN.1 value.
 */
public abstract class ASN1Object {

  /** The value: byte[] for OCTET STRING, BigInteger for INTEGER, String for strings and times. */
  public abstract Object getValue();

  /** The BouncyCastle form of the value. */
  abstract ASN1Primitive toPrimitive();

  /** The value of a BouncyCastle primitive in this form. */
  static ASN1Object fromPrimitive(ASN1Primitive p) throws CodingException {
    if (p instanceof ASN1Sequence) {
      SEQUENCE seq = new SEQUENCE();
      for (Enumeration e = ((ASN1Sequence) p).getObjects(); e.hasMoreElements();) {
        seq.addComponent(fromPrimitive(((ASN1Encodable) e.nextElement()).toASN1Primitive()));
      }
      return seq;
    }
    if (p instanceof ASN1Set) {
      SET set = new SET();
      for (Enumeration e = ((ASN1Set) p).getObjects(); e.hasMoreElements();) {
        set.addComponent(fromPrimitive(((ASN1Encodable) e.nextElement()).toASN1Primitive()));
      }
      return set;
    }
    if (p instanceof ASN1OctetString) {
      return new OCTET_STRING(((ASN1OctetString) p).getOctets());
    }
    if (p instanceof ASN1Integer) {
      return new INTEGER(((ASN1Integer) p).getValue());
    }
    if (p instanceof ASN1ObjectIdentifier) {
      return new ObjectID(((ASN1ObjectIdentifier) p).getId());
    }
    if (p instanceof ASN1UTCTime) {
      return new UTCTime(((ASN1UTCTime) p).toString()); // the string as encoded (getTime() rewrites the zone as GMT+00:00)
    }
    if (p instanceof DERPrintableString) {
      return new PrintableString(((DERPrintableString) p).getString());
    }
    if (p instanceof ASN1TaggedObject) {
      ASN1TaggedObject t = (ASN1TaggedObject) p;
      return new CON_SPEC(t.getTagNo(), fromPrimitive(t.getBaseObject().toASN1Primitive()), !t.isExplicit());
    }
    if (p instanceof org.bouncycastle.asn1.ASN1Null) {
      return new NULL();
    }
    return new Encoded(p);
  }

  /** True for values made of components (SEQUENCE, SET). */
  public boolean isConstructed() {
    return false;
  }

  /**
   * Asks for indefinite length encoding; DER always encodes with definite length, so this has no
   * effect here.
   */
  public void setIndefiniteLength(boolean indefiniteLength) {
  }

  public String toString() {
    return String.valueOf(getValue());
  }
}
