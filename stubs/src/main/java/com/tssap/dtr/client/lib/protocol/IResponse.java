// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol;

/**
 * The response to an IRequest.
 */
public interface IResponse {
}
