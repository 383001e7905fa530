// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol;

import java.net.MalformedURLException;

/**
 * A URL of the HTTP client, over java.net.URL.
 */
public class URL {

  private final java.net.URL url;

  public URL(String spec) throws MalformedURLException {
    this.url = new java.net.URL(spec);
  }

  /**
   * The host name without its first label ("a.b.example" -> "b.example"); a host without a dot
   * is its own domain.
   */
  public String getDomain() {
    String host = url.getHost();
    int dot = host.indexOf('.');
    return (dot < 0) ? host : host.substring(dot + 1);
  }

  public String toString() {
    return url.toString();
  }
}
