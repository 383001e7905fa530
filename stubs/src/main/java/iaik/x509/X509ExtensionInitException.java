// Stand-in (replacement) for the IAIK crypto library's X.509 classes (iaik.x509): called members only, over the JDK's certificates and BouncyCastle.
package iaik.x509;

/** An extension of a certificate could not be parsed. */
public class X509ExtensionInitException extends X509ExtensionException {

  private static final long serialVersionUID = 1L;

  public X509ExtensionInitException(String message) {
    super(message);
  }
}
