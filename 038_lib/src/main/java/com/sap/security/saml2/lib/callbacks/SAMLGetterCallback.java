package com.sap.security.saml2.lib.callbacks;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler of the HTTP host for a value of the current request. The type says
 * what is asked for, the name which one; the handler sets the value.
 * <ul>
 * <li>{@link #HEADER} (1): a request header (name: header name, value: String)</li>
 * <li>{@link #COOKIE} (2): a cookie (name: cookie name, value: javax.servlet.http.Cookie)</li>
 * <li>{@link #PARAMETER} (3): a request parameter (name: parameter name, value: String[])</li>
 * <li>{@link #BODY} (4): the request body (value: java.io.InputStream)</li>
 * <li>6: the request method, 7: whether the request is secure, 10: a session attribute,
 * 13: a request attribute, 17: the request URL, 20/21: runtime model attributes, 22: change of
 * the URL scheme</li>
 * </ul>
 */
public class SAMLGetterCallback implements Callback
{
	public static final byte HEADER = 1;
	public static final byte COOKIE = 2;
	public static final byte PARAMETER = 3;
	public static final byte BODY = 4;

	private byte type;
	private String name;
	private Object value;

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Set by the callback handler.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
}
