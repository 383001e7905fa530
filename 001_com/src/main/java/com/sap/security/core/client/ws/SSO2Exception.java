/*
 * Exception for SSO2 errors, built from an IDMessage and a cause passed to IDException.
 */
package com.sap.security.core.client.ws;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

public class SSO2Exception extends IDException {

	public SSO2Exception(IDMessage m, Throwable t) {
		super(m, t);
	}

}
