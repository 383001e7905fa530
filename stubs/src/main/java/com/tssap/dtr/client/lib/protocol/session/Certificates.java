// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol.session;

import java.security.KeyStore;

/**
 * TLS settings of a session: whether the server is authenticated against trusted certificates, and
 * the client certificate (key store and alias) used to authenticate ourselves.
 */
public class Certificates {

  private boolean authenticateThem = true;
  private boolean authenticateMe = false;
  private KeyStore serverCertificates;
  private KeyStore clientCertificates;
  private String clientPassword;
  private String clientAlias;

  public void setAuthenticateThem(boolean authenticateThem) {
    this.authenticateThem = authenticateThem;
  }

  public void setServerCertificates(KeyStore serverCertificates) {
    this.serverCertificates = serverCertificates;
  }

  public void setAuthenticateMe(boolean authenticateMe) {
    this.authenticateMe = authenticateMe;
  }

  public void setClientCertificates(KeyStore clientCertificates, String password) {
    this.clientCertificates = clientCertificates;
    this.clientPassword = password;
  }

  public void setClientAliase(String alias) {
    this.clientAlias = alias;
  }

}
