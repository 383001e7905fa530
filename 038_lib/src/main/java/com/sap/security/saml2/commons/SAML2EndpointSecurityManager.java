package com.sap.security.saml2.commons;

import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sap.engine.lib.security.BasicPasswordCallbackHandler;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.lib.common.SAML2Base64;

/**
 * Enforces the back-channel security policy of a local provider on SOAP requests to its
 * endpoints: HTTPS and client authentication by HTTP basic authentication or client
 * certificate, of a trusted partner only, as its configuration names it: a TLS client
 * certificate is the partner's (primary or secondary) signing certificate, a basic
 * authentication user is the user whose logon ID is the partner's name.
 */
public class SAML2EndpointSecurityManager {

	/**
	 * Request attribute: the names of the trusted partners the caller was authenticated as.
	 */
	private static final String PARTNERS_ATTRIBUTE = "com.sap.security.saml2.backchannel.partners";

	/**
	 * Accepts a trusted partner of the SAML 2 configuration the request is for (the configuration
	 * named as path info, else the default one), for endpoints that check the caller before they read
	 * the message; {@link #checkPartner} then takes only the partner the message comes from.
	 */
	public void checkPermission(HttpServletRequest request, HttpServletResponse response,
			SAML2BackChannelSecurityPolicy policy, String service) throws AccessControlException {
		// Stays empty when authentication is off or no configuration is found; then no certificate
		// or user can match a partner.
		Collection<SAML2TrustedProvider> partners = new ArrayList<SAML2TrustedProvider>();
		if (policy != null && policy.isAuthenticationEnabled()) {
			try {
				SAML2Config config = CommonSAML2Utils.getSAML2Configuration(request);
				if (config != null) {
					partners.addAll(config.getTrustedIdPsConfiguration().getAllTrustedIdPs());
					partners.addAll(config.getTrustedSPsConfiguration().getAllTrustedSPs());
				}
			} catch (SAML2ConfigurationException e) {
				// A configuration that cannot be read refuses the call instead of letting it
				// through unchecked.
				throw new AccessControlException("The SAML 2 configuration of the " + service + " back channel cannot be read: " + e);
			}
		}
		checkPermission(request, response, policy, service, partners);
	}

	/**
	 * Accepts only the given trusted partner, the one the message comes from.
	 */
	public void checkPermission(HttpServletRequest request, HttpServletResponse response,
			SAML2BackChannelSecurityPolicy policy, String service, SAML2TrustedProvider partner) throws AccessControlException {
		// A null partner gives an empty list: with authentication enabled, no caller can pass.
		checkPermission(request, response, policy, service, partner == null ? Collections.<SAML2TrustedProvider>emptyList()
				: Collections.singletonList(partner));
	}

	private void checkPermission(HttpServletRequest request, HttpServletResponse response,
			SAML2BackChannelSecurityPolicy policy, String service, Collection<? extends SAML2TrustedProvider> partners)
			throws AccessControlException {
		// Without a policy nothing is checked, not even HTTPS.
		if (policy == null) {
			return;
		}
		// HTTPS is checked before any credentials are looked at.
		if (policy.isHTTPSRequired() && !request.isSecure()) {
			throw new AccessControlException("The " + service + " back channel requires HTTPS.");
		}
		if (!policy.isAuthenticationEnabled()) {
			return;
		}
		if (policy.isClientCertAuthenticationAccepted()) {
			// Only the first certificate of the chain, the client's own, is compared.
			X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
			if (certs != null && certs.length > 0 && isPartnerCertificate(request, certs[0], partners)) {
				return;
			}
		}
		if (policy.isHTTPBasicAuthenticationAccepted() && checkBasicAuthentication(request, partners)) {
			return;
		}
		// The challenge header is sent only when basic authentication is accepted, so clients are
		// not asked for credentials that would be refused.
		if (policy.isHTTPBasicAuthenticationAccepted()) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"SAML2 " + service + "\"");
		}
		throw new AccessControlException("The caller of the " + service + " back channel is not authenticated as a trusted partner.");
	}

	/**
	 * Once the message is read: refuses it unless it comes from a partner the caller was
	 * authenticated as by {@link #checkPermission}, if it authenticated the caller.
	 */
	public void checkPartner(HttpServletRequest request, SAML2TrustedProvider partner) throws AccessControlException {
		Collection<?> partners = (Collection<?>) request.getAttribute(PARTNERS_ATTRIBUTE);
		// No attribute means no caller was authenticated on this request, so any partner passes;
		// once it is set, a null partner is refused.
		if (partners != null && (partner == null || !partners.contains(partner.getName()))) {
			throw new AccessControlException("The caller of the back channel is not the trusted partner "
					+ (partner == null ? null : partner.getName()) + " the message comes from.");
		}
	}

	private void authenticated(HttpServletRequest request, SAML2TrustedProvider partner) {
		// The attribute is only ever set here, to a list of partner names.
		Collection<String> partners = (Collection<String>) request.getAttribute(PARTNERS_ATTRIBUTE);
		if (partners == null) {
			partners = new ArrayList<String>();
			request.setAttribute(PARTNERS_ATTRIBUTE, partners);
		}
		partners.add(partner.getName());
	}

	private boolean isPartnerCertificate(HttpServletRequest request, X509Certificate certificate,
			Collection<? extends SAML2TrustedProvider> partners) {
		boolean found = false;
		// Every matching partner is recorded, not just the first, so checkPartner accepts any
		// partner configured with this certificate.
		for (SAML2TrustedProvider partner : partners) {
			try {
				Certificate primary = partner.getCertificateForSignature();
				Certificate secondary = partner.getSecondaryCertificateForSignature();
				if (partner.isEnabled() && (certificate.equals(primary) || certificate.equals(secondary))) {
					authenticated(request, partner);
					found = true;
				}
			} catch (SAML2ConfigurationException e) {
				// the partner's certificates cannot be read: it is not this caller
			}
		}
		return found;
	}

	private boolean checkBasicAuthentication(HttpServletRequest request, Collection<? extends SAML2TrustedProvider> partners) {
		String header = request.getHeader("Authorization");
		// The scheme is matched case-insensitively; the credentials start after the six characters
		// "Basic ".
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		String credentials;
		try {
			// A header that cannot be decoded counts as not authenticated rather than as an error.
			credentials = new String(SAML2Base64.decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			return false;
		}
		int colon = credentials.indexOf(':');
		// Refuses a colon at index 0 (empty user) and a missing colon (no password part).
		if (colon <= 0) {
			return false;
		}
		String user = credentials.substring(0, colon);
		try {
			// logged on as other BASIC callers are: wrong passwords count, locked and expired users are refused
			new LoginContext("BASIC", new BasicPasswordCallbackHandler(user, credentials.substring(colon + 1))).login();
		} catch (LoginException e) {
			return false;
		}
		// The user is matched only after the password check, case-insensitively, against enabled
		// partners; the first match is recorded.
		for (SAML2TrustedProvider partner : partners) {
			if (partner.isEnabled() && partner.getName().equalsIgnoreCase(user)) {
				authenticated(request, partner);
				return true;
			}
		}
		return false;
	}
}
