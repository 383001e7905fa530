package com.sap.security.core.ws.dsig;

/**
 * The ds:KeyName element: its text content.
 */
public class KeyNameElement {
	/**
	 * The text as given, with no check or trimming. Null until set.
	 */
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
