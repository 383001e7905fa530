// Stand-in (replacement) for the IAIK crypto library's X.509 classes (iaik.x509): called members only, over the JDK's certificates and BouncyCastle.
package iaik.x509;

/** An extension could not be added or encoded. */
public class X509ExtensionException extends Exception {

  private static final long serialVersionUID = 1L;

  public X509ExtensionException(String message) {
    super(message);
  }
}
