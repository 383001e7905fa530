package com.sap.security.saml2.commons;

import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;
import com.sap.security.saml2.lib.common.SAML2Base64;

/**
 * Enforces the back-channel security policy of a local provider on SOAP requests to its
 * endpoints: HTTPS and client authentication by HTTP basic authentication or client
 * certificate.
 */
public class SAML2EndpointSecurityManager {

	public void checkPermission(HttpServletRequest request, HttpServletResponse response,
			SAML2BackChannelSecurityPolicy policy, String service) throws AccessControlException {
		if (policy == null) {
			return;
		}
		if (policy.isHTTPSRequired() && !request.isSecure()) {
			throw new AccessControlException("The " + service + " back channel requires HTTPS.");
		}
		if (!policy.isAuthenticationEnabled()) {
			return;
		}
		if (policy.isClientCertAuthenticationAccepted()) {
			X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
			if (certs != null && certs.length > 0) {
				return;
			}
		}
		if (policy.isHTTPBasicAuthenticationAccepted() && checkBasicAuthentication(request)) {
			return;
		}
		if (policy.isHTTPBasicAuthenticationAccepted()) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"SAML2 " + service + "\"");
		}
		throw new AccessControlException("The caller of the " + service + " back channel is not authenticated.");
	}

	private boolean checkBasicAuthentication(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		String credentials;
		try {
			credentials = new String(SAML2Base64.decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			return false;
		}
		int colon = credentials.indexOf(':');
		if (colon <= 0) {
			return false;
		}
		try {
			IUserAccount account = UMFactory.getUserAccountFactory().getUserAccountByLogonId(credentials.substring(0, colon));
			return account != null && account.checkPassword(credentials.substring(colon + 1));
		} catch (UMException e) {
			return false;
		}
	}
}
