package com.sap.security.saml2.lib.callbacks;

import com.sap.engine.lib.security.http.HttpSetterCallback;

/**
 * Asks the callback handler of the HTTP host to set a value of the current response. The type
 * says what is set, the name which one:
 * <ul>
 * <li>{@link #HEADER} (1): a response header (name: header name, value: String)</li>
 * <li>{@link #BODY} (9): the response body (value: String)</li>
 * <li>19: a redirect (value: the URL)</li>
 * </ul>
 */
public class SAMLSetterCallback extends HttpSetterCallback
{
	/**
	 * Same codes that SAMLGetterCallback uses for header and body.
	 */
	public static final byte HEADER = 1;
	public static final byte BODY = 9;
}
