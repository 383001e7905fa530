package com.sap.security.saml2.sp;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * Collects, in test mode (execution mode 1), what the login module received and decided, and
 * keeps it in the HTTP session (attribute {@link #SESSION_ATTRIBUTE}) for the test page. In the
 * other modes nothing is kept.
 */
public class TestOutputFormatter {

	public static final String SESSION_ATTRIBUTE = "com.sap.security.saml2.sp.test_output";

	private static final Location LOCATION = Location.getLocation(TestOutputFormatter.class);

	private final boolean testMode;

	/**
	 * Insertion order is kept so the test page lists the entries in the order they were set.
	 * Setting a key again replaces its value but keeps its first position.
	 */
	private final Map<String, String> entries = new LinkedHashMap<String, String>();

	public TestOutputFormatter(byte execMode) {
		// Only mode 1 collects anything; in every other mode all setters do nothing.
		this.testMode = (execMode == 1);
	}

	public void setReceivedEntry(String key, String value) {
		if (testMode) {
			entries.put(key, value);
		}
	}

	public void setAssertionAttribute(String name, String format, String values) {
		if (testMode) {
			// The name "mail" with format "uri" gives the key "Attribute mail (uri)". A second
			// attribute with the same name and format overwrites the first.
			entries.put("Attribute " + name + (format == null ? "" : " (" + format + ")"), values);
		}
	}

	public void setLoginResult(LoginResult loginResult) {
		if (testMode) {
			entries.put("LoginResult", String.valueOf(loginResult));
		}
	}

	/**
	 * Puts the collected entries (the live map, so later entries show too) into the HTTP session.
	 */
	public void setSessionAttributes(CallbackHandler callbackHandler, SAML2Config config) {
		if (!testMode) {
			return;
		}
		entries.put("SAML2Configuration", config == null ? null : config.getName());
		HttpSetterCallback callback = new HttpSetterCallback();
		callback.setType(HttpCallback.SESSION_ATTRIBUTE);
		callback.setName(SESSION_ATTRIBUTE);
		callback.setValue(entries);
		try {
			// A failure is only traced and does not change the outcome of the login.
			callbackHandler.handle(new Callback[] { callback });
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.WARNING, "The test output could not be kept in the HTTP session.", e);
		}
	}
}
