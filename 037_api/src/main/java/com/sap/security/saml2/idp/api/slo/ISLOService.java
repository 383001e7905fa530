/*
 * Declares the entry points of single logout: logouts started locally or by proxy on a collection
 * of IdP sessions, logout requests arriving from a trusted service provider, and logout responses
 * coming back. The local and proxy handlers and handleLogoutResponse declare IdPFatalException,
 * while the external request handlers declare IdPErrorResponseException.
 */
package com.sap.security.saml2.idp.api.slo;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import java.util.Collection;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles single logout requests and responses.
 */
public interface ISLOService {

	/**
	 * This variant needs no HTTP request or response. Instead of a redirect URL it takes a logout
	 * reason text and whether to destroy the client context.
	 */
	public void handleLocalLogoutRequest(SAML2Config config, Collection<IIdPSession> sessions, String logoutReason, boolean destroyClientContext) throws IdPFatalException;

	public void handleLocalLogoutRequest(SAML2Config config, HttpServletRequest httpRequest, HttpServletResponse httpResponse, Collection<IIdPSession> sessions, String redirectURL) throws IdPFatalException;

	public void handleProxyLogoutRequest(SAML2Config config, HttpServletRequest httpRequest, HttpServletResponse httpResponse, Collection<IIdPSession> sessions) throws IdPFatalException;

	public void handleExternalLogoutRequest(SAML2Config config, SAML2LogoutRequest logoutRequest, SAML2NameID subjectNameID, HttpServletResponse httpResponse, SAML2TrustedSP requestIssuerConfig, HttpServletRequest httpRequest) throws IdPErrorResponseException;

	/**
	 * Unlike the shorter overload, it also receives the binding, whether the request's signature
	 * was valid and the relay state.
	 */
	public void handleExternalLogoutRequest(SAML2Config config, SAML2LogoutRequest logoutRequest, SAML2NameID subjectNameID, SAML2Binding binding, HttpServletRequest httpRequest, HttpServletResponse httpResponse, boolean requestHasValidSignature, SAML2TrustedSP requestIssuerConfig, String relayState) throws IdPErrorResponseException;

	/**
	 * Validity of the response is decided by the caller and passed in as responseIsValid.
	 */
	public void handleLogoutResponse(SAML2Config config, boolean responseIsValid, SAML2LogoutResponse logoutResponse, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IdPFatalException;

}
