package com.sap.security.saml2.commons.exceptions;

import javax.servlet.http.HttpServletResponse;

/**
 * Error in a SAML 2 endpoint. It is answered either with an HTTP error (response code) or with
 * a SAML 2 response of the given status codes to the message of the given ID from the trusted
 * provider.
 */
public class SAML2EndpointException extends Exception {

	private static final long serialVersionUID = -5386917358154870471L;

	/**
	 * An HTTP error without a given code is answered with 500.
	 */
	private int responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	private String statusCodeTopLevel;
	private String statusCodeSecondLevel;
	private String messageId;
	private String trustedProviderName;
	private boolean sendResponseToIdP;

	public SAML2EndpointException(String message) {
		super(message);
	}

	public SAML2EndpointException(String message, Throwable cause) {
		super(message, cause);
	}

	public SAML2EndpointException(int responseCode, String message) {
		super(message);
		this.responseCode = responseCode;
	}

	public SAML2EndpointException(int responseCode, String message, Throwable cause) {
		super(message, cause);
		this.responseCode = responseCode;
	}

	public SAML2EndpointException(String message, String statusCodeTopLevel, String statusCodeSecondLevel,
			String messageId, String trustedProviderName) {
		super(message);
		this.statusCodeTopLevel = statusCodeTopLevel;
		this.statusCodeSecondLevel = statusCodeSecondLevel;
		this.messageId = messageId;
		this.trustedProviderName = trustedProviderName;
		// This constructor always answers with a SAML 2 response.
		this.sendResponseToIdP = true;
	}

	/**
	 * @param sendResponseToIdP whether the error is answered with a SAML 2 response to the identity provider
	 */
	public SAML2EndpointException(String message, String statusCodeTopLevel, String statusCodeSecondLevel,
			String messageId, boolean sendResponseToIdP) {
		// The cast selects the constructor with the trusted provider name, which then stays null.
		this(message, statusCodeTopLevel, statusCodeSecondLevel, messageId, (String) null);
		// Replaces the true set by that constructor.
		this.sendResponseToIdP = sendResponseToIdP;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getStatusCodeTopLevel() {
		return statusCodeTopLevel;
	}

	public String getStatusCodeSecondLevel() {
		return statusCodeSecondLevel;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getTrustedProviderName() {
		return trustedProviderName;
	}

	/**
	 * @return whether the error is answered with a SAML 2 response (status codes) to the identity
	 *         provider; otherwise with an HTTP error (response code)
	 */
	public boolean shouldSendResponseToIdP() {
		return sendResponseToIdP;
	}
}
