// Stand-in (replacement) for the IAIK crypto library's ASN.1 classes (iaik.asn1): called members only,
// handing on to BouncyCastle's ASN.1 (org.bouncycastle.asn1) for DER encoding and decoding.
package iaik.asn1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;

/**
 * An ASN.1 value made of components (SEQUENCE, SET).
 */
public abstract class ConstructedType extends ASN1Object {

  final ArrayList components = new ArrayList();

  public void addComponent(ASN1Object component) {
    components.add(component);
  }

  public ASN1Object getComponentAt(int index) {
    return (ASN1Object) components.get(index);
  }

  /** Replaces the component at the index. */
  public void setComponent(int index, ASN1Object component) {
    components.set(index, component);
  }

  public Enumeration getComponents() {
    return Collections.enumeration(components);
  }

  public boolean isConstructed() {
    return true;
  }

  public int countComponents() {
    return components.size();
  }

  /** The components. */
  public Object getValue() {
    return components.toArray(new ASN1Object[components.size()]);
  }

  ASN1EncodableVector vector() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (int i = 0; i < components.size(); i++) {
      v.add(((ASN1Object) components.get(i)).toPrimitive());
    }
    return v;
  }
}
