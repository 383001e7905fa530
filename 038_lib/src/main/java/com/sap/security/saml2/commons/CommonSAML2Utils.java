package com.sap.security.saml2.commons;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.services.security.login.SessionManager;
import com.sap.engine.session.usr.UserContextException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.commons.monitoring.Monitors;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * Helpers shared by the SAML 2 identity provider and service provider.
 */
public class CommonSAML2Utils {

	private static final Location LOC = Location.getLocation(CommonSAML2Utils.class);

	private static final Category AUTHENTICATION_CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");

	/**
	 * Name of the request parameter with the salt of a form, and of the HTTP session attribute
	 * holding the salt issued with that form.
	 */
	public static final String SALT_NAME = "saml2_salt";

	public static Category getAuthenticationCategory() {
		return AUTHENTICATION_CATEGORY;
	}

	/**
	 * Name of the local provider configuration the request addresses: the first segment of the
	 * path info (".../sso/&lt;name&gt;"); null for the default configuration.
	 */
	public static String getProviderName(HttpServletRequest request) {
		// Leading slashes are stripped, e.g. "//idp1/sso" gives "idp1"; "/" or an empty path gives
		// null.
		String pathInfo = request.getPathInfo();
		if (pathInfo == null) {
			return null;
		}
		while (pathInfo.startsWith("/")) {
			pathInfo = pathInfo.substring(1);
		}
		int slash = pathInfo.indexOf('/');
		String name = (slash < 0) ? pathInfo : pathInfo.substring(0, slash);
		return name.length() == 0 ? null : name;
	}

	/**
	 * The SAML 2 configuration named as the request's path info ({@link #getProviderName}), else the
	 * default one; null if there is none of that name.
	 */
	public static SAML2Config getSAML2Configuration(HttpServletRequest request) throws SAML2ConfigurationException {
		SAML2GlobalConfig global = SAML2CfgFactory.getSAML2GlobalConfig();
		String name = getProviderName(request);
		return name == null ? global.getDefaultSAML2Configuration() : global.getSAML2Configuration(name);
	}

	/**
	 * The binding of a short alias ("post", "redirect", "artifact", "soap", "paos") or of its
	 * URI; null for anything else.
	 */
	public static SAML2Binding getBindingFromAlias(String alias) {
		if (alias == null) {
			return null;
		}
		// Aliases are matched ignoring case and surrounding spaces.
		String a = alias.trim().toLowerCase();
		if (a.equals("post") || a.equals("http-post")) {
			return SAML2Binding.HTTP_POST_BINDING;
		}
		if (a.equals("redirect") || a.equals("http-redirect")) {
			return SAML2Binding.HTTP_REDIRECT_BINDING;
		}
		if (a.equals("artifact") || a.equals("http-artifact")) {
			return SAML2Binding.HTTP_ARTIFACT_BINDING;
		}
		if (a.equals("soap")) {
			return SAML2Binding.SOAP_BINDING;
		}
		if (a.equals("paos")) {
			return SAML2Binding.PAOS_BINDING;
		}
		// Anything else goes to getBinding with its original case, only trimmed.
		return SAML2Binding.getBinding(alias.trim());
	}

	/**
	 * Rejects a message whose issue instant lies outside the window the local provider accepts:
	 * at most the configured minutes in the past or in the future, widened by the clock skew.
	 */
	public static void checkIssueInstant(Date issueInstant, SAML2LocalProvider provider) throws SAML2Exception {
		if (issueInstant == null) {
			throw new SAML2Exception("The message has no issue instant.");
		}
		long now = System.currentTimeMillis();
		// The L suffix makes these products long, so large configured values cannot overflow int.
		// Example: a skew of 180 s, not-before of 5 min and not-after of 1 min accept from now - 8
		// min to now + 4 min.
		long skew = provider.getClockSkewToleranceInSeconds() * 1000L;
		long earliest = now - provider.getIssueInstantValidityNotBeforeInMinutes() * 60000L - skew;
		long latest = now + provider.getIssueInstantValidityNotAfterInMinutes() * 60000L + skew;
		// Both bounds are inclusive.
		if (issueInstant.getTime() < earliest || issueInstant.getTime() > latest) {
			throw new SAML2Exception("Issue instant " + issueInstant + " is outside the accepted period from "
					+ new Date(earliest) + " to " + new Date(latest) + ".");
		}
	}

	/**
	 * The SAML2Principal of the current login session, or null when it has none (or there is no
	 * login session).
	 */
	public static SAML2Principal obtainSAML2Principal() {
		try {
			// A UserContextException gives null as well, like a missing principal.
			return SessionManager.getInstance().getPrincipal(SAML2Principal.class);
		} catch (UserContextException e) {
			return null;
		}
	}

	/**
	 * Checks that the form posted with the request carries the salt issued with it in the HTTP
	 * session, so that the request was not forged by another site.
	 */
	public static boolean checkSalt(HttpServletRequest request) {
		String salt = request.getParameter(SALT_NAME);
		// getSession(false) never creates a session; without one there is no issued salt, and the
		// check fails.
		HttpSession session = request.getSession(false);
		if (salt == null || session == null) {
			return false;
		}
		Object expected = session.getAttribute(SALT_NAME);
		// The stored attribute is compared through toString(), so it may be any object.
		return expected != null && salt.equals(expected.toString());
	}

	/**
	 * {@link #checkSalt(HttpServletRequest)} for a login module: the request parameter and the
	 * session attribute are read through the callback handler.
	 */
	public static boolean checkSalt(CallbackHandler callbackHandler) {
		HttpGetterCallback parameter = new HttpGetterCallback();
		parameter.setType(HttpCallback.REQUEST_PARAMETER);
		parameter.setName(SALT_NAME);
		HttpGetterCallback attribute = new HttpGetterCallback();
		attribute.setType(HttpCallback.SESSION_ATTRIBUTE);
		attribute.setName(SALT_NAME);
		try {
			callbackHandler.handle(new Callback[] { parameter, attribute });
		} catch (Exception e) {
			return false;
		}
		Object values = parameter.getValue();
		// The parameter may come as a String[] (its first element is used) or as a String;
		// anything else fails the check.
		String salt = (values instanceof String[] && ((String[]) values).length > 0) ? ((String[]) values)[0]
				: (values instanceof String ? (String) values : null);
		Object expected = attribute.getValue();
		return salt != null && expected != null && salt.equals(expected.toString());
	}

	/**
	 * Counts the request in the monitor of the endpoint (failed requests in the monitor named
	 * endpoint plus " ERROR").
	 */
	public static void registerMonitor(String endpointName, boolean isError, long responseTime, HttpServletRequest request) {
		// Errors go to a separate monitor, e.g. "SSO" failures go to "SSO ERROR".
		Monitors.getInstance().getMonitor(isError ? endpointName.concat(" ERROR") : endpointName).register(responseTime);
	}

	/**
	 * @return the port of the URL, or the default port of its protocol
	 */
	public static int getPortFromUrl(URL url) {
		return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	}

	public static String safeEncodeUrl(String value) {
		try {
			// UTF-8 is supported on every Java platform, so the exception cannot occur in
			// practice. Spaces become "+".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String addQueryStringParameter(String name, String value, String url) {
		// Example: "p#top" with x=1 gives "p?x=1#top"; the fragment stays last.
		String separator = url.indexOf('?') < 0 ? "?" : "&";
		int hash = url.indexOf('#');
		String fragment = "";
		if (hash >= 0) {
			fragment = url.substring(hash);
			url = url.substring(0, hash);
		}
		return url + separator + safeEncodeUrl(name) + "=" + safeEncodeUrl(value) + fragment;
	}

	public static String removeQueryStringParameter(String url, String name) {
		if (url == null) {
			return null;
		}
		int query = url.indexOf('?');
		if (query < 0) {
			return url;
		}
		// The fragment is looked for only after '?'. Example: removing a from "p?a=1&b=2#f" gives
		// "p?b=2#f"; if nothing remains, the '?' is dropped too.
		int hash = url.indexOf('#', query);
		String fragment = hash < 0 ? "" : url.substring(hash);
		String params = hash < 0 ? url.substring(query + 1) : url.substring(query + 1, hash);
		StringBuilder kept = new StringBuilder();
		for (String param : params.split("&")) {
			// Matched on the raw, undecoded name; empty segments such as those from "&&" are
			// dropped.
			String paramName = param.indexOf('=') < 0 ? param : param.substring(0, param.indexOf('='));
			if (param.length() == 0 || paramName.equals(name)) {
				continue;
			}
			kept.append(kept.length() == 0 ? "" : "&").append(param);
		}
		return url.substring(0, query) + (kept.length() == 0 ? "" : "?" + kept) + fragment;
	}

	public static void redirectToLogoutPage(HttpServletResponse response, String url) throws IOException {
		response.sendRedirect(url);
	}

	/**
	 * Answers with an HTTP error unless the response is already committed; a failure to send it is traced.
	 */
	public static void endpointSendError(HttpServletResponse response, int code, String message) {
		// sendError on a committed response would throw IllegalStateException, so nothing is sent
		// then, and no trace is written either.
		if (!response.isCommitted()) {
			try {
				response.sendError(code, message);
			} catch (IOException e) {
				LOC.traceThrowableT(Severity.WARNING, "HTTP error " + code + " could not be sent.", e);
			}
		}
	}

	/**
	 * Tokens for back-end systems (logon tickets, assertions to further providers) are issued
	 * only for users the user store knows; users known only by an upstream identity provider get none.
	 */
	public static boolean shouldIssueTokensToBackendSystems(String userName) {
		// A null name, an unknown user and a user management error all give false.
		if (userName == null) {
			return false;
		}
		try {
			return UMFactory.getUserFactory().getUserByLogonID(userName) != null;
		} catch (UMException e) {
			return false;
		}
	}

	/**
	 * The assertion part is followed by subject, authentication statement, subject confirmation,
	 * attributes, encryption and signature; each appears only when present, except the last two.
	 */
	public static String toAuditString(AuditData data) {
		StringBuilder b = new StringBuilder("SAML2 assertion");
		SAML2Assertion assertion = data.getAssertion();
		if (assertion != null) {
			b.append(" with ID [").append(assertion.getID()).append("], issued at [").append(assertion.getIssueInstant())
					.append("], valid from [").append(assertion.getConditionsNotBefore()).append("] until [")
					.append(assertion.getConditionsNotOnOrAfter()).append("]");
		}
		appendSubject(b, data);
		if (data.getAuthnStatement() != null) {
			b.append(", authentication context [").append(data.getAuthnStatement().getAuthnContextClassRef())
					.append("], session index [").append(data.getAuthnStatement().getSessionIndex()).append("]");
		}
		if (data.getSubConf() != null) {
			b.append(", subject confirmation [").append(data.getSubConf().getMethod()).append("] for recipient [")
					.append(data.getSubConf().getSubjectConfDataRecipient()).append("]");
		}
		if (data.getAttrValues() != null) {
			b.append(", attributes ").append(data.getAttrValues());
		}
		b.append(", encrypted [").append(data.isAssertionEncrypted()).append("]");
		appendSignature(b, data);
		return b.toString();
	}

	public static String getIssuedAuthenticationRequestString(AuditData data) {
		return describe("Issued AuthnRequest", data.getSaml2AuthnRequest(), data);
	}

	public static String getReceivedAuthenticationRequestString(AuditData data) {
		return describe("Received AuthnRequest", data.getSaml2AuthnRequest(), data);
	}

	public static String getIssuedLogoutRequestAuditString(AuditData data, String receiver) {
		// The receiver comes after the signature part.
		return describe("Issued LogoutRequest", data.getLogoutRequest(), data) + ", receiver [" + receiver + "]";
	}

	public static String getReceivedLogoutRequestAuditString(AuditData data) {
		return describe("Received LogoutRequest", data.getLogoutRequest(), data);
	}

	public static String getAcceptedLogoutRequestAuditString(AuditData data, String userName) {
		return describe("Accepted LogoutRequest", data.getLogoutRequest(), data) + ", user [" + userName + "]";
	}

	public static String getIssuedLogoutResponseAuditString(AuditData data) {
		return describe("Issued LogoutResponse", data.getSaml2ResponseBase(), data);
	}

	public static String getReceivedLogoutResponseAuditString(AuditData data) {
		return describe("Received LogoutResponse", data.getSaml2ResponseBase(), data);
	}

	public static String getIssuedMNIRequestAuditString(AuditData data) {
		return describe("Issued ManageNameIDRequest", data.getMNIRequest(), data) + mniDetails(data);
	}

	public static String getReceivedMNIRequestAuditString(AuditData data) {
		return describe("Received ManageNameIDRequest", data.getMNIRequest(), data) + mniDetails(data);
	}

	public static String getIssuedMNIResponseAuditString(AuditData data) {
		return describe("Issued ManageNameIDResponse", data.getMNIResponse(), data);
	}

	public static String getReceivedMNIResponseAuditString(AuditData data) {
		return describe("Received ManageNameIDResponse", data.getMNIResponse(), data);
	}

	private static String mniDetails(AuditData data) {
		StringBuilder b = new StringBuilder();
		// Terminate is noted only for a request that asks for it; the new ID comes from
		// AuditData's newNameID.
		if (data.getMNIRequest() != null && data.getMNIRequest().isTerminate()) {
			b.append(", terminate");
		}
		if (data.getNewNameID() != null) {
			b.append(", new ID [").append(data.getNewNameID().getNewID()).append("]");
		}
		return b.toString();
	}

	private static String describe(String what, SAML2ProtocolToken message, AuditData data) {
		StringBuilder b = new StringBuilder(what);
		if (message != null) {
			b.append(" with ID [").append(message.getID()).append("], issued at [").append(message.getIssueInstant())
					.append("]");
			if (message.getIssuer() != null) {
				b.append(" by [").append(message.getIssuer().getName()).append("]");
			}
			// Only responses get a top-level status code in the text.
			if (message instanceof SAML2ResponseBase) {
				b.append(", status [").append(((SAML2ResponseBase) message).getTopLevelStatusCode()).append("]");
			}
		}
		appendSubject(b, data);
		appendSignature(b, data);
		return b.toString();
	}

	private static void appendSubject(StringBuilder b, AuditData data) {
		SAML2NameID nameID = data.getNameID();
		if (nameID != null) {
			b.append(", subject NameID [").append(nameID.getName()).append("] of format [").append(nameID.getFormat())
					.append("]");
		}
		// Encryption of the NameID is noted only when true, even when no NameID is set.
		if (data.isSAML2NameIDEncrypted()) {
			b.append(", NameID encrypted");
		}
	}

	private static void appendSignature(StringBuilder b, AuditData data) {
		b.append(", signed [").append(data.isSigned()).append("], signed on binding level [")
				.append(data.isSignedOnBindingLevel()).append("]");
	}
}
