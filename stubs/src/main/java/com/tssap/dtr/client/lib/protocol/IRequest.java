// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol;

/**
 * An HTTP request whose headers can be set before it is sent.
 */
public interface IRequest {

  /**
   * Sets a header; with replace false the value is appended to an existing one (comma separated).
   */
  public void setHeader(String name, String value, boolean replace);
}
