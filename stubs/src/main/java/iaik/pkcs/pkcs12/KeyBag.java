// Stand-in (replacement) for the IAIK crypto library (iaik.pkcs): called members only, over the JDK and BouncyCastle.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/** A private key of a PKCS#12 file. */
public class KeyBag extends Attributes {

  private final PrivateKey privateKey;

  KeyBag(PrivateKey privateKey) {
    this.privateKey = privateKey;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }
}
