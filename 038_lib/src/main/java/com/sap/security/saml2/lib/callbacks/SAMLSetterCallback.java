package com.sap.security.saml2.lib.callbacks;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler of the HTTP host to set a value of the current response. The type
 * says what is set, the name which one:
 * <ul>
 * <li>{@link #HEADER} (1): a response header (name: header name, value: String)</li>
 * <li>{@link #BODY} (9): the response body (value: String)</li>
 * <li>19: a redirect (value: the URL)</li>
 * </ul>
 */
public class SAMLSetterCallback implements Callback
{
	public static final byte HEADER = 1;
	public static final byte BODY = 9;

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

	public void setValue(Object value) {
		this.value = value;
	}
}
