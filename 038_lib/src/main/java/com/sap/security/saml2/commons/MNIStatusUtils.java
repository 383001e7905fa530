/*
 * Keeps the page a user came from while a ManageNameID exchange runs, and later writes a small
 * HTML page with its outcome. createReferrerCookie must run when the request is sent: it stores
 * the Referer in a cookie named from the relay state and returns that relay state. When the answer
 * or an error comes back, one of the forwardToStatusPage overloads finds that cookie again by the
 * same relay state and adds a Back link. All three overloads end in writeStatusPage, which logs
 * write failures instead of throwing them.
 */
package com.sap.security.saml2.commons;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sap.security.saml2.cfg.interfaces.read.SAML2Provider;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * Shows the user the outcome of a ManageNameID exchange the user started, with a link back to
 * the page the exchange was started from (kept in a cookie named after the relay state).
 */
public class MNIStatusUtils {

	private static final Location LOC = Location.getLocation(MNIStatusUtils.class);

	private static final String COOKIE_PREFIX = "saml2mni_";

	/** Ends the relay state of a request that terminates the federation. */
	private static final String TERMINATE_SUFFIX = "-terminate";

	private static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	/**
	 * Keeps the referring page of the request in a cookie and returns the relay state that
	 * names it (the ID of the ManageNameID request, with a suffix for a termination).
	 */
	public static String createReferrerCookie(HttpServletRequest request, HttpServletResponse response,
			SAML2ManageNameIDRequest mniRequest, boolean isTerminate) {
		// For request ID "_a1" and a termination, the relay state is "_a1-terminate" and the
		// cookie is "saml2mni__a1-terminate".
		String relayState = mniRequest.getID() + (isTerminate ? TERMINATE_SUFFIX : "");
		String referrer = request.getHeader("Referer");
		// With no Referer header no cookie is set, but the relay state is still returned; the
		// status page then shows no Back link.
		if (referrer != null) {
			Cookie cookie = new Cookie(COOKIE_PREFIX + relayState, CommonSAML2Utils.safeEncodeUrl(referrer));
			cookie.setPath("/");
			cookie.setHttpOnly(true);
			// The Secure flag follows the request's scheme, so the cookie is still sent back when
			// the exchange runs over plain HTTP.
			cookie.setSecure(request.isSecure());
			response.addCookie(cookie);
		}
		return relayState;
	}

	public static void forwardToStatusPage(ServletContext context, HttpServletRequest request,
			HttpServletResponse response, SAML2ManageNameIDResponse mniResponse, SAML2Provider localProvider,
			SAML2Provider partner, String relayState) {
		// Derives termination from the relay state's suffix; a null relay state counts as a
		// change, not a termination.
		forwardToStatusPage(context, request, response, mniResponse, localProvider, partner, relayState,
				relayState != null && relayState.endsWith(TERMINATE_SUFFIX));
	}

	public static void forwardToStatusPage(ServletContext context, HttpServletRequest request,
			HttpServletResponse response, SAML2ManageNameIDResponse mniResponse, SAML2Provider localProvider,
			SAML2Provider partner, String relayState, boolean isTerminate) {
		// Only the exact Success status URI counts as success; a null response is a failure.
		boolean success = mniResponse != null && STATUS_SUCCESS.equals(mniResponse.getTopLevelStatusCode());
		// For a failure with status "…:Requester" and message "bad" this gives "Status
		// …:Requester: bad"; with a null response it gives "Status null".
		String message = success ? null : "Status " + (mniResponse == null ? null : mniResponse.getTopLevelStatusCode())
				+ (mniResponse == null || mniResponse.getStatusMessage() == null ? "" : ": " + mniResponse.getStatusMessage());
		writeStatusPage(request, response, localProvider, partner, success, message, relayState, isTerminate);
	}

	public static void forwardToStatusPage(ServletContext context, HttpServletRequest request,
			HttpServletResponse response, SAML2Provider localProvider, SAML2Provider partner, String message,
			String relayState, boolean isTerminate) {
		// This overload always reports failure, with the caller's message as the reason.
		writeStatusPage(request, response, localProvider, partner, false, message, relayState, isTerminate);
	}

	private static void writeStatusPage(HttpServletRequest request, HttpServletResponse response,
			SAML2Provider localProvider, SAML2Provider partner, boolean success, String message, String relayState,
			boolean isTerminate) {
		try {
			writeStatusPageText(request, response, localProvider, partner, success, message, relayState, isTerminate);
		} catch (IOException e) {
			// The IOException is logged at warning level and not passed on, so callers cannot tell
			// that the page was not sent.
			LOC.traceThrowableT(Severity.WARNING, "The ManageNameID status page could not be sent.", e);
		}
	}

	private static void writeStatusPageText(HttpServletRequest request, HttpServletResponse response,
			SAML2Provider localProvider, SAML2Provider partner, boolean success, String message, String relayState,
			boolean isTerminate) throws IOException {
		String back = null;
		// getCookies returns null when the request carries no cookies, hence the check.
		if (relayState != null && request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(COOKIE_PREFIX + relayState)) {
					// If several cookies share the name, the last one wins; decoding undoes the
					// encoding applied when the cookie was set.
					back = java.net.URLDecoder.decode(cookie.getValue(), "UTF-8");
				}
			}
		}
		response.setContentType("text/html; charset=UTF-8");
		// Keeps the outcome page out of caches.
		response.setHeader("Cache-Control", "no-cache, no-store");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Name ID management</title></head><body>");
		// Provider names and the message are HTML-escaped; a null provider prints as empty text.
		out.println("<p>" + (isTerminate ? "Termination" : "Change") + " of the federation between "
				+ escape(localProvider == null ? null : localProvider.getName()) + " and "
				+ escape(partner == null ? null : partner.getName()) + (success ? " succeeded." : " failed.") + "</p>");
		if (message != null) {
			out.println("<p>" + escape(message) + "</p>");
		}
		if (back != null && (back.startsWith("http://") || back.startsWith("https://") || back.startsWith("/"))) {
			out.println("<p><a href=\"" + escape(back) + "\">Back</a></p>");
		}
		out.println("</body></html>");
		out.flush();
	}

	private static String escape(String s) {
		// Maps null to an empty string so callers need not check.
		return s == null ? "" : HTTPPostBinding.escape(s);
	}
}
