package com.sap.security.core.audit;

/**
 * Base64 text of binary values (certificates) for the audit tools: one line, no line breaks,
 * handed on to the shared codec com.sap.security.core.server.util0.Base64.
 */
public class Base64 {

	/**
	 * Private constructor: the class is only a static entry point.
	 */
	private Base64() {
	}

	public static String encode(byte[] data) {
		return com.sap.security.core.server.util0.Base64.encode(data, 0);
	}

}
