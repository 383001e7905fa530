// Stand-in for the IAIK SSL library (iaik.security.ssl): called members only, over the JDK's javax.net.ssl.
package iaik.security.ssl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * SSL settings: the own credentials, the verifier of the peer's chain (null: any chain is
 * accepted), the session manager and a debug stream. The JDK's SSL context is built from them on
 * first use and built again after a change.
 */
public class SSLContext {

  private SessionManager sessionManager = new DefaultSessionManager();
  private ChainVerifier chainVerifier = new ChainVerifier();
  private OutputStream debugStream;
  private boolean cacheTerminatedSessions;
  final List<KeyAndCert> credentials = new ArrayList<KeyAndCert>();
  private javax.net.ssl.SSLContext jdkContext;

  /**
   * The manager given here is stored but never consulted. Sessions stay with the JDK context,
   * which is rebuilt after this call and so starts with none. In IAIK the manager itself keeps
   * sessions for resumption.
   */
  public void setSessionManager(SessionManager sessionManager) {
    this.sessionManager = sessionManager;
    changed();
  }

  public void setChainVerifier(ChainVerifier chainVerifier) {
    this.chainVerifier = chainVerifier;
    changed();
  }

  public ChainVerifier getChainVerifier() {
    return chainVerifier;
  }

  /**
   * Only one line per finished handshake reaches this stream in this stub. IAIK writes a trace of
   * the handshake to it.
   */
  public void setDebugStream(OutputStream debugStream) {
    this.debugStream = debugStream;
  }

  /** With true, a closed session may still be resumed (the JDK keeps closed sessions anyway). */
  public void setCacheTerminatedSessions(boolean cacheTerminatedSessions) {
    // The flag is stored but never read in this stub. In IAIK it decides whether a terminated
    // session may be resumed.
    this.cacheTerminatedSessions = cacheTerminatedSessions;
  }

  synchronized void changed() {
    jdkContext = null;
  }

  /**
   * The JDK socket factory over these settings.
   */
  public synchronized SSLSocketFactory getSocketFactory() throws IOException {
    if (jdkContext == null) {
      try {
        javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance("TLS");
        c.init(new KeyManager[] {new CredentialKeyManager()}, new TrustManager[] {new VerifierTrustManager()}, new SecureRandom());
        jdkContext = c;
      } catch (GeneralSecurityException e) {
        throw new IOException("Unable to set up SSL: " + e.getMessage(), e);
      }
    }
    return jdkContext.getSocketFactory();
  }

  /** Writes a line about a finished handshake to the debug stream, if one is set. */
  void debug(SSLSession session) {
    if (debugStream == null) {
      return;
    }
    try {
      String line = "SSL handshake with " + session.getPeerHost() + ":" + session.getPeerPort() + " done: "
          + session.getProtocol() + " " + session.getCipherSuite() + "\n";
      debugStream.write(line.getBytes("US-ASCII"));
      debugStream.flush();
    } catch (IOException e) {
      // debug output only
    }
  }

  /** Checks the server chain with the chain verifier of the context. */
  private class VerifierTrustManager extends X509ExtendedTrustManager {

    private void check(X509Certificate[] chain, String peerHost) throws CertificateException {
      ChainVerifier verifier = chainVerifier;
      if (verifier != null && !verifier.verifyChain(chain, peerHost)) {
        throw new CertificateException("Server certificate chain not trusted: "
            + (chain != null && chain.length > 0 ? chain[0].getSubjectX500Principal().getName() : "(none)"));
      }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      String host = null;
      if (socket instanceof javax.net.ssl.SSLSocket) {
        SSLSession s = ((javax.net.ssl.SSLSocket) socket).getHandshakeSession();
        host = (s != null) ? s.getPeerHost() : null;
      }
      check(chain, host);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      check(chain, engine.getPeerHost());
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      check(chain, null);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      check(chain, null);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      check(chain, null);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      check(chain, null);
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  /**
   * Offers the credentials of the context, by index as alias: the first whose key type fits and
   * whose chain reaches one of the issuers the server asks for (or any, if it names none).
   */
  private class CredentialKeyManager extends X509ExtendedKeyManager {

    private String choose(String[] keyTypes, Principal[] issuers) {
      for (int i = 0; i < credentials.size(); i++) {
        KeyAndCert kc = credentials.get(i);
        if (!fits(kc, keyTypes)) {
          continue;
        }
        if (issuers == null || issuers.length == 0) {
          return String.valueOf(i);
        }
        for (X509Certificate c : kc.getCertificateChain()) {
          for (Principal p : issuers) {
            if (p.getName().equals(c.getIssuerX500Principal().getName())
                || p.getName().equals(c.getSubjectX500Principal().getName())) {
              return String.valueOf(i);
            }
          }
        }
      }
      return null;
    }

    private boolean fits(KeyAndCert kc, String[] keyTypes) {
      String alg = kc.getPrivateKey().getAlgorithm();
      for (String t : keyTypes) {
        if (t.equalsIgnoreCase(alg) || ("EC".equals(t) && "EC".equalsIgnoreCase(alg))) {
          return true;
        }
      }
      return false;
    }

    private KeyAndCert get(String alias) {
      try {
        return credentials.get(Integer.parseInt(alias));
      } catch (RuntimeException e) {
        return null;
      }
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      return choose(keyTypes, issuers);
    }

    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
      return choose(keyTypes, issuers);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      String a = choose(new String[] {keyType}, issuers);
      return a == null ? null : new String[] {a};
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return getClientAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return choose(new String[] {keyType}, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
      KeyAndCert kc = get(alias);
      return kc == null ? null : kc.getCertificateChain();
    }

    public PrivateKey getPrivateKey(String alias) {
      KeyAndCert kc = get(alias);
      return kc == null ? null : kc.getPrivateKey();
    }
  }
}
