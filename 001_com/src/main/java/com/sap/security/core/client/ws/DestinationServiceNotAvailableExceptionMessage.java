/*
 * Message catalogue for the exception raised when the destination service is not running. Its one
 * constant takes the service name as {0}.
 */
package com.sap.security.core.client.ws;

import com.sap.security.core.server.util0.IDMessage;

public class DestinationServiceNotAvailableExceptionMessage extends IDMessage {

	public final static String BUNDLE = DestinationServiceNotAvailableExceptionMessage.class.getName();

	/**
	 * Both prefixes hold the same string.
	 */
	public final static String PREFIX_IN_BUNDLE = "_AuthenticationContext";
	public final static String PREFIX_IN_OUTPUT = "_AuthenticationContext";
	
	public DestinationServiceNotAvailableExceptionMessage(BaseMsg base, Object[] params) {
		super(base, params, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
	}

	public static final Msg1 ID0100_NO_DESTINATION_SERVICE 						= new Msg1(
			"0100",
			"The destination service is not running. Please start service {0}.",
			DestinationServiceNotAvailableExceptionMessage.class);

}
