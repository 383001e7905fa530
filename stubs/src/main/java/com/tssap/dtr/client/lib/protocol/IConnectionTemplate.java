// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol;

/**
 * Settings for connections to one host: URL, session context (credentials, certificates) and proxy.
 */
public interface IConnectionTemplate {
}
