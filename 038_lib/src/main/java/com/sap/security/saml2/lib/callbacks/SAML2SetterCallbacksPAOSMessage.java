package com.sap.security.saml2.lib.callbacks;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Sends a PAOS message (a SOAP envelope) as the HTTP response, through the callback handler of
 * the HTTP host.
 */
public class SAML2SetterCallbacksPAOSMessage
{
	/** The MIME type of PAOS messages. */
	public static final String PAOS_MIME_TYPE = "application/vnd.paos+xml";

	private final String soapMessage;

	public SAML2SetterCallbacksPAOSMessage(String soapMessage) {
		this.soapMessage = soapMessage;
	}

	/**
	 * Sets the content type and the body of the response.
	 */
	public void handle(CallbackHandler handler) throws IOException, UnsupportedCallbackException {
		// New callbacks on each call, so handle may be called again with the same message.
		SAMLSetterCallback contentType = new SAMLSetterCallback();
		contentType.setType(SAMLSetterCallback.HEADER);
		contentType.setName("Content-Type");
		contentType.setValue(PAOS_MIME_TYPE);
		SAMLSetterCallback body = new SAMLSetterCallback();
		body.setType(SAMLSetterCallback.BODY);
		body.setValue(soapMessage);
		// Both go in one call. Failures propagate, unlike in the getter classes, which swallow
		// them.
		handler.handle(new Callback[] {contentType, body});
	}

	public String getSOAPMessage() {
		return soapMessage;
	}
}
