// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol;

/**
 * Puts credentials on the requests of a session.
 */
public interface IAuthenticator {

  public String getAuthenticationScheme();

  public ISessionContext getSessionContext();

  public String getOriginalDomain();

  /** Adds the credentials to a request sent to the given URL. */
  public void applyCredentials(URL uri, IRequest request);

  public boolean forProxyAuthentication();

  /** Reads credentials the server sent back (challenges, cookies). */
  public void setupCredentials(IResponse response);

  public void reset();
}
