// Stand-in (replacement) for the IAIK crypto library's ASN.1 structures (iaik.asn1.structures): called
// members only, over the JDK and this project's iaik.asn1 stand-in.
package iaik.asn1.structures;

import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

import iaik.asn1.ObjectID;

/**
 * An X.500 distinguished name, built from relative distinguished names (RDNs).
 */
public class Name implements java.security.Principal {

  private final ArrayList rdns = new ArrayList();
  private X500Principal principal;

  /** An empty name; RDNs are added with {@link #addRDN(ObjectID, String)}. */
  public Name() {
  }

  public Name(X500Principal principal) {
    this.principal = principal;
  }

  /** Adds an RDN below the ones added before (e.g. country first, common name last). */
  public void addRDN(ObjectID type, String value) {
    rdns.add(new String[] {type.getID(), value});
    principal = null;
  }

  /** The name as an X500Principal. */
  public X500Principal toX500Principal() {
    if (principal == null) {
      StringBuffer sb = new StringBuffer();
      for (int i = rdns.size() - 1; i >= 0; i--) {
        String[] rdn = (String[]) rdns.get(i);
        if (sb.length() > 0) {
          sb.append(',');
        }
        sb.append("OID.").append(rdn[0]).append('=').append(escape(rdn[1]));
      }
      principal = new X500Principal(sb.toString());
    }
    return principal;
  }

  private static String escape(String v) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (",+\"\\<>;=#".indexOf(c) >= 0) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** The name in RFC 2253 form. */
  public String getName() {
    return toX500Principal().getName();
  }

  public boolean equals(Object o) {
    return o instanceof Name && toX500Principal().equals(((Name) o).toX500Principal());
  }

  public int hashCode() {
    return toX500Principal().hashCode();
  }

  public String toString() {
    return getName();
  }
}
