// Stand-in (replacement) for the IAIK crypto library (iaik.pkcs): called members only, over the JDK and BouncyCastle.
package iaik.pkcs;

/** Error while processing a PKCS structure. */
public class PKCSException extends Exception {

  private static final long serialVersionUID = 1L;

  public PKCSException(String message) {
    super(message);
  }
}
