package com.sap.security.core.ws.dsig;

/**
 * The ds:DigestValue element: its text content.
 */
public class DigestValueElement {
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
