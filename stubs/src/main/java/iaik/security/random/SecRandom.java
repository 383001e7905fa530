// Stand-in (replacement) for the IAIK crypto library's iaik.security.random.SecRandom: called
// members only, handing on to the JDK's SecureRandom.
package iaik.security.random;

import java.security.SecureRandom;

/**
 * Source of the default secure random generator.
 */
public class SecRandom extends SecureRandom {

  private static final long serialVersionUID = 1L;

  private static SecureRandom defaultRandom;

  /**
   * @return the one shared strong random generator of this JVM, seeded by the JDK.
   */
  public static synchronized SecureRandom getDefault() {
    if (defaultRandom == null) {
      defaultRandom = new SecureRandom();
    }
    return defaultRandom;
  }
}
