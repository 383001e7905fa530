// Stand-in (replacement) for the IAIK crypto library's ASN.1 structures (iaik.asn1.structures): called
// members only, over the JDK and this project's iaik.asn1 stand-in.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

/**
 * An attribute (PKCS #9): its type and values. ASN.1 form: SEQUENCE { type, SET OF values }.
 */
public class Attribute implements ASN1Type {

  private ObjectID type;
  private ASN1Object[] values;

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    this.values = values;
  }

  /** The attribute of the ASN.1 form. */
  public Attribute(ASN1Object object) throws CodingException {
    decode(object);
  }

  public ObjectID getType() {
    return type;
  }

  public ASN1Object[] getValue() {
    return values;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET();
    for (int i = 0; i < values.length; i++) {
      set.addComponent(values[i]);
    }
    seq.addComponent(set);
    return seq;
  }

  public void decode(ASN1Object object) throws CodingException {
    if (!(object instanceof SEQUENCE) || ((SEQUENCE) object).countComponents() != 2) {
      throw new CodingException("Not an attribute");
    }
    SEQUENCE seq = (SEQUENCE) object;
    type = (ObjectID) seq.getComponentAt(0);
    SET set = (SET) seq.getComponentAt(1);
    values = new ASN1Object[set.countComponents()];
    for (int i = 0; i < values.length; i++) {
      values[i] = set.getComponentAt(i);
    }
  }

  public String toString() {
    return type.getName();
  }
}
