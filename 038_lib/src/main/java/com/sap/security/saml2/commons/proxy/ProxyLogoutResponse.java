/*
 * Reports the outcome of a proxy logout as a serializable bean with a success flag, false until
 * set, and an error message, null until set.
 */
package com.sap.security.saml2.commons.proxy;

/**
 * Outcome of a ProxyLogoutRequest.
 */
public class ProxyLogoutResponse extends ProxyMessage {

	private static final long serialVersionUID = -1838553434452186235L;

	private boolean logoutSuccessful;

	private String errorMessage;

	public boolean isLogoutSuccessful() {
		return logoutSuccessful;
	}

	public void setLogoutSuccessful(boolean logoutSuccessful) {
		this.logoutSuccessful = logoutSuccessful;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Both fields are shown even when unset, as false and null.
	 */
	public String toString() {
		return "ProxyLogoutResponse [successful=" + logoutSuccessful + ", error=" + errorMessage + "]";
	}
}
