package com.sap.security.saml2.lib.callbacks;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

/**
 * Reads the request headers the PAOS binding looks at (Accept, PAOS, Content-Type) through the
 * callback handler of the HTTP host.
 */
public class SAML2GetterCallbacksPAOSHeaders
{
	private static final Location LOCATION = Location.getLocation(SAML2GetterCallbacksPAOSHeaders.class);

	/**
	 * Created once per instance and passed to the handler together in one array.
	 */
	private final SAMLGetterCallback accept = header("Accept");
	private final SAMLGetterCallback paos = header("PAOS");
	private final SAMLGetterCallback contentType = header("Content-Type");
	private boolean handled;

	private static SAMLGetterCallback header(String name) {
		SAMLGetterCallback callback = new SAMLGetterCallback();
		callback.setType(SAMLGetterCallback.HEADER);
		callback.setName(name);
		return callback;
	}

	/**
	 * Lets the handler fill in the headers. If the handler fails, the headers stay unknown and
	 * {@link #isHandled()} false.
	 */
	public void handle(CallbackHandler handler) {
		try {
			handler.handle(new Callback[] {accept, paos, contentType});
			// Set on each call, so a failing later call does not leave an earlier true in place.
			handled = true;
		} catch (Exception e) {
			if (LOCATION.beDebug()) {
				LOCATION.traceThrowableT(Severity.DEBUG, "Could not read the PAOS headers of the request", e);
			}
			handled = false;
		}
	}

	public boolean isHandled() {
		return handled;
	}

	public String getAcceptHeaderValue() {
		return (String) accept.getValue();
	}

	public String getPAOSHeaderValue() {
		return (String) paos.getValue();
	}

	public String getContentTypeHeaderValue() {
		return (String) contentType.getValue();
	}
}
