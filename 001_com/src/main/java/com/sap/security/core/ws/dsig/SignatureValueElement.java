package com.sap.security.core.ws.dsig;

/**
 * The ds:SignatureValue element: its text content.
 */
public class SignatureValueElement {
	/**
	 * The base64 text as it appears in the element; it is not decoded here.
	 */
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
