// Stand-in (replacement) for the IAIK crypto library's provider (iaik.security.provider): a JCA provider named "IAIK" over BouncyCastle.
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

/**
 * The provider "IAIK": key store type "IAIKKeyStore" (PKCS#12 files, also usable in memory), RSA
 * and 3DES ciphers (3DES with mode and padding from the transformation) and 3DES keys, handed on to
 * BouncyCastle's implementations.
 */
public class IAIK extends Provider {

  private static final long serialVersionUID = 1L;

  public IAIK() {
    super("IAIK", "1.0", "Stand-in IAIK provider over BouncyCastle");
    put("KeyStore.IAIKKeyStore", "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
    put("Cipher.RSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
    put("Cipher.3DES", "org.bouncycastle.jcajce.provider.symmetric.DESede$ECB");
    put("KeyGenerator.3DES", "org.bouncycastle.jcajce.provider.symmetric.DESede$KeyGenerator");
  }

  /** Installs the provider (once), after the ones installed already. */
  public static void addAsProvider() {
    synchronized (IAIK.class) {
      if (Security.getProvider("IAIK") == null) {
        Security.addProvider(new IAIK());
      }
    }
  }

  public static void addAsJDK14Provider() {
    addAsProvider();
  }
}
