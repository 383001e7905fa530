// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol;

/**
 * Credentials, certificates and authenticator shared by the requests of one session.
 */
public interface ISessionContext {
}
