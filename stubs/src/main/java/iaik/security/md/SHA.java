// Stand-in (replacement) for the IAIK crypto library's iaik.security.md.SHA: called members only,
// a MessageDigest handing on to the JDK's SHA-1.
package iaik.security.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 message digest (20 bytes).
 */
public class SHA extends MessageDigest {

  private final MessageDigest sha1;

  public SHA() {
    super("SHA");
    try {
      sha1 = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void engineUpdate(byte input) {
    sha1.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    sha1.update(input, offset, len);
  }

  protected byte[] engineDigest() {
    return sha1.digest();
  }

  protected void engineReset() {
    sha1.reset();
  }

  protected int engineGetDigestLength() {
    return 20;
  }
}
