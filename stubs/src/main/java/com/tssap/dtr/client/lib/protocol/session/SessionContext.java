// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol.session;

import com.tssap.dtr.client.lib.protocol.IAuthenticator;
import com.tssap.dtr.client.lib.protocol.ISessionContext;

/**
 * Session settings: user and password, certificates and the authenticator.
 */
public class SessionContext implements ISessionContext {

  private final Certificates certificates = new Certificates();
  private String user;
  private String password;
  private IAuthenticator authenticator;
  private String authenticationScheme;

  public Certificates certificates() {
    return certificates;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setAuthenticator(IAuthenticator authenticator) {
    this.authenticator = authenticator;
    this.authenticationScheme = authenticator.getAuthenticationScheme();
  }

  /** Selects a built-in authenticator by scheme name, e.g. "BASIC" over user and password. */
  public void setAuthenticator(String scheme) {
    this.authenticator = null;
    this.authenticationScheme = scheme;
  }

}
