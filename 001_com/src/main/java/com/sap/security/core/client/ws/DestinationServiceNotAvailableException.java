package com.sap.security.core.client.ws;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * Indicates that the destination service is not available or not started
 */
public class DestinationServiceNotAvailableException extends IDException{


	/**
	 * Both the message and the cause are passed through unchanged to IDException.
	 */
	public DestinationServiceNotAvailableException(IDMessage m, Throwable t) {
		super(m, t);
	}

}
