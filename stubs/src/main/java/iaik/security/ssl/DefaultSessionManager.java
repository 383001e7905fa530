// Stand-in for the IAIK SSL library (iaik.security.ssl): called members only, over the JDK's javax.net.ssl.
package iaik.security.ssl;

/**
 * The default session manager.
 */
public class DefaultSessionManager extends SessionManager {
}
