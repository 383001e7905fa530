package com.sap.security.core.ws.dsig;

/**
 * The ds:SignatureMethod element: its Algorithm attribute.
 */
public class SignatureMethodElement {
	/**
	 * Null until set. The URI is kept as given, without any check.
	 */
	private String algorithm;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
}
