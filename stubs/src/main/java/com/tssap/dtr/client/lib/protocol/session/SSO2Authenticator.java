// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol.session;

import com.tssap.dtr.client.lib.protocol.IAuthenticator;
import com.tssap.dtr.client.lib.protocol.IRequest;
import com.tssap.dtr.client.lib.protocol.IResponse;
import com.tssap.dtr.client.lib.protocol.ISessionContext;
import com.tssap.dtr.client.lib.protocol.URL;

/**
 * Sends an (encoded) SSO2 logon ticket as the MYSAPSSO2 cookie.
 */
public class SSO2Authenticator implements IAuthenticator {

  private final ISessionContext context;
  private final String ticket;

  public SSO2Authenticator(ISessionContext context, String encodedTicket) {
    this.context = context;
    this.ticket = encodedTicket;
  }

  public String getAuthenticationScheme() {
    return "SSO2";
  }

  public ISessionContext getSessionContext() {
    return context;
  }

  public String getOriginalDomain() {
    return null;
  }

  public void applyCredentials(URL uri, IRequest request) {
    request.setHeader("Cookie", "MYSAPSSO2=" + ticket, false);
  }

  public boolean forProxyAuthentication() {
    return false;
  }

  public void setupCredentials(IResponse response) {
  }

  public void reset() {
  }
}
