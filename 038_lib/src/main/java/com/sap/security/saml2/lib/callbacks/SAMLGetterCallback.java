package com.sap.security.saml2.lib.callbacks;

import com.sap.engine.lib.security.http.HttpGetterCallback;

/**
 * Asks the callback handler of the HTTP host for a value of the current request. The type says
 * what is asked for, the name which one; the handler sets the value.
 * <ul>
 * <li>{@link #HEADER} (1): a request header (name: header name, value: String)</li>
 * <li>{@link #COOKIE} (2): a cookie (name: cookie name, value: String)</li>
 * <li>{@link #PARAMETER} (3): a request parameter (name: parameter name, value: String[])</li>
 * <li>{@link #BODY} (9): the request body (value: java.io.InputStream)</li>
 * <li>6: the request method, 7: whether the request is secure, 10: a session attribute,
 * 13: a request attribute, 17: the request URL, 20/21: runtime model attributes, 22: change of
 * the URL scheme</li>
 * </ul>
 */
public class SAMLGetterCallback extends HttpGetterCallback
{
	public static final byte HEADER = 1;
	public static final byte COOKIE = 2;
	public static final byte PARAMETER = 3;
	public static final byte BODY = 9;
}
