package com.sap.security.core.ws.dsig;

/**
 * The ds:DigestMethod element: its Algorithm attribute.
 */
public class DigestMethodElement {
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
