// Stand-in for the W3C HTTP protocol handler (org.w3c.www.protocol.http): called members only, over the JDK's http connection.
package org.w3c.www.protocol.http;

/**
 * The manager of the http connections.
 */
public class HttpManager {

  /**
   * Forgets cached proxy settings. The JDK's connections read the proxy system properties for
   * each new connection, so nothing is cached here.
   */
  public static void clearCache() {
  }
}
