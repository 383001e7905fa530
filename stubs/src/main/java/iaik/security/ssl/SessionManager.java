// Stand-in for the IAIK SSL library (iaik.security.ssl): called members only, over the JDK's javax.net.ssl.
package iaik.security.ssl;

/**
 * Keeps SSL sessions for resumption. Here the JDK keeps the sessions of each context; a context
 * given a new session manager starts with no sessions.
 */
public abstract class SessionManager {
}
