/*
 * Exception thrown by HTTPDestination's connection methods; it pairs an IDMessage with the root
 * cause and hands both to IDException.
 */
package com.sap.security.core.server.destinations.api;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

public class ConfigurationException extends IDException {

	private static final long serialVersionUID = 2751918514265081205L;
	
	public ConfigurationException(IDMessage message, Throwable rootException) {
		super(message, rootException);
	}

}
