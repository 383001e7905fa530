package com.sap.security.core.logon.imp;

import com.sap.security.api.IConfigurable;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.IAuthScheme;
import com.sap.security.api.logon.ILogonAuthentication;
import com.sap.security.api.logon.ILogonFrontend;
import com.sap.security.core.IEngineResourceHelper;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the logon authenticators: the parts that do not depend on how a user logs on
 * (authentication schemes and their front ends, the user of the current security session,
 * forced logon and logoff). Subclasses log users on and off for a request.
 */
public abstract class JUMAuthenticator implements ILogonAuthentication, IConfigurable {

	public static final String VERSIONSTRING = "com.sap.security.core.logon.imp.JUMAuthenticator";
	private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

	protected Properties properties;

	/**
	 * Keeps the UME properties the authenticator was set up with.
	 */
	public void initialize(Properties properties) throws UMException {
		this.properties = properties;
	}

	/**
	 * The logon front end of the named authentication scheme, null if there is no such scheme.
	 */
	public ILogonFrontend getLogonFrontend(String authscheme) {
		IAuthScheme ias = InternalUMFactory.getAuthSchemeFactory().getAuthScheme(authscheme);
		if (ias == null) {
			return null;
		}
		return ias.getLogonFrontend();
	}

	/**
	 * Whether the authentication scheme the user logged on with (transient attribute
	 * j_authscheme, set at logon) has at least the priority of the named scheme.
	 */
	public boolean isAuthSchemeSufficient(IUser user, String authscheme) {
		if (user == null) {
			return false;
		}
		AuthSchemeFactory asf = InternalUMFactory.getAuthSchemeFactory();
		IAuthScheme required = asf.getAuthScheme(authscheme);
		if (required == null) {
			trace.warningT("isAuthSchemeSufficient", "no authscheme with name " + authscheme + " known");
			return false;
		}
		// A scheme name that is missing or unknown counts as insufficient.
		Object usedName = user.getTransientAttribute("com.sap.security.core.usermanagement", "j_authscheme");
		IAuthScheme used = usedName == null ? null : asf.getAuthScheme(usedName.toString());
		if (used == null) {
			return false;
		}
		// A higher priority means a stronger scheme, and equal priority is enough. For example,
		// used 20 against required 20 gives true, and used 10 against required 20 gives false.
		return used.getPriority() >= required.getPriority();
	}

	/**
	 * The user of the current security session, null if nobody is logged on or there is no
	 * engine to ask.
	 */
	public IUser getLoggedInUser() {
		IEngineResourceHelper ierh = InternalUMFactory.getEngineResourceHelper();
		if (ierh == null) {
			return null;
		}
		Principal p = ierh.getAuthenticatedPrincipal();
		if (p == null) {
			return null;
		}
		// A principal that is already an IUser needs no lookup. Otherwise it is resolved by its
		// name as logon ID, and a failed lookup counts as nobody logged on.
		if (p instanceof IUser) {
			return (IUser) p;
		}
		try {
			return UMFactory.getUserFactory().getUserByLogonID(p.getName());
		} catch (UMException e) {
			trace.warningT("getLoggedInUser", e);
			return null;
		}
	}

	/**
	 * The user logged on for the request (getLoggedInUser also logs on with the credentials the
	 * request carries). Null if there is none: the response then asks the client for user name
	 * and password (HTTP Basic, which the callback handler reads) and the caller ends the request.
	 */
	public IUser forceLoggedInUser(HttpServletRequest req, HttpServletResponse resp) {
		IUser user = getLoggedInUser(req, resp);
		// A committed response takes no more headers or status, so the challenge is only sent
		// while it is still open.
		if (user == null && !resp.isCommitted()) {
			try {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"User Management\"");
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			} catch (IOException e) {
				trace.warningT("forceLoggedInUser", e);
			}
		}
		return user;
	}

	/**
	 * Logs the user of the request off and sends the browser to the given URL (if any).
	 */
	public void forceLogoffUser(HttpServletRequest req, HttpServletResponse resp, String url) {
		// The user is logged off first. A failed redirect is only traced, and the user stays
		// logged off.
		logout(req, resp);
		if (url != null) {
			try {
				resp.sendRedirect(url);
			} catch (IOException e) {
				trace.warningT("forceLogoffUser", e);
			}
		}
	}
}
