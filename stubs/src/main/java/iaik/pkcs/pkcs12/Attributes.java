// Stand-in (replacement) for the IAIK crypto library (iaik.pkcs): called members only, over the JDK and BouncyCastle.
package iaik.pkcs.pkcs12;

/**
 * The attributes of a PKCS#12 bag: friendly name and local key ID.
 */
public class Attributes {

  String friendlyName;
  byte[] localKeyID;

  public String getFriendlyName() {
    return friendlyName;
  }

  /** The local key ID that pairs a key bag with its certificate bag, or null. */
  public byte[] getLocalKeyID() {
    return localKeyID;
  }
}
