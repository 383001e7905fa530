package com.sap.security.core.server.https;

import java.security.cert.X509Certificate;

/**
 * Checks that the certificate a server presents was issued for the host name the connection was
 * opened to.
 */
public interface HostnameVerifier {

	/**
	 * @param hostname the host name of the connection
	 * @param certificate the server's (end-entity) certificate
	 * @return true if the certificate belongs to the host
	 */
	public boolean verify(String hostname, X509Certificate certificate);
}
