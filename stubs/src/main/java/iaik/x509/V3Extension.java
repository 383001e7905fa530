// Stand-in (replacement) for the IAIK crypto library's X.509 classes (iaik.x509): called members only, over the JDK's certificates and BouncyCastle.
package iaik.x509;

import iaik.asn1.ObjectID;

/**
 * A version 3 certificate extension: its object identifier, criticality and DER-encoded value.
 */
public abstract class V3Extension {

  private boolean critical;

  public abstract ObjectID getObjectID();

  /** The DER encoding of the extension's value (the content of the extnValue octet string). */
  public abstract byte[] getEncodedValue() throws X509ExtensionException;

  /** Reads the value from its DER encoding. */
  public abstract void init(byte[] encodedValue) throws X509ExtensionInitException;

  public boolean isCritical() {
    return critical;
  }

  public void setCritical(boolean critical) {
    this.critical = critical;
  }
}
