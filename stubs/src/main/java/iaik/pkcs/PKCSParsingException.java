// Stand-in (replacement) for the IAIK crypto library (iaik.pkcs): called members only, over the JDK and BouncyCastle.
package iaik.pkcs;

/** A PKCS structure could not be parsed. */
public class PKCSParsingException extends PKCSException {

  private static final long serialVersionUID = 1L;

  public PKCSParsingException(String message) {
    super(message);
  }
}
