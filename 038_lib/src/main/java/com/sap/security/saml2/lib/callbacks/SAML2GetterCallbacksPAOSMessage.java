package com.sap.security.saml2.lib.callbacks;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.InputStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

/**
 * Reads the body of a PAOS request (a SOAP message) through the callback handler of the HTTP host.
 */
public class SAML2GetterCallbacksPAOSMessage
{
	private static final Location LOCATION = Location.getLocation(SAML2GetterCallbacksPAOSMessage.class);

	private final SAMLGetterCallback body = new SAMLGetterCallback();
	private boolean handled;

	public SAML2GetterCallbacksPAOSMessage() {
		body.setType(SAMLGetterCallback.BODY);
	}

	/**
	 * Lets the handler supply the request body. If the handler fails or supplies none,
	 * {@link #isHandled()} stays false.
	 */
	public void handle(CallbackHandler handler) {
		try {
			handler.handle(new Callback[] {body});
			// Counts as handled only if the handler supplied an InputStream; null or any other
			// value leaves it false.
			handled = body.getValue() instanceof InputStream;
		} catch (Exception e) {
			if (LOCATION.beDebug()) {
				LOCATION.traceThrowableT(Severity.DEBUG, "Could not read the PAOS message of the request", e);
			}
			handled = false;
		}
	}

	public boolean isHandled() {
		return handled;
	}

	/**
	 * Meaningful only when isHandled() is true; any other non-null value fails the cast.
	 */
	public InputStream getBodyInputStream() {
		return (InputStream) body.getValue();
	}
}
