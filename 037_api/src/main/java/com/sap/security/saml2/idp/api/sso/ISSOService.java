/*
 * Declares the SSO side of the IdP: answering authentication requests and queries, logging the
 * user on locally, and issuing responses that no request asked for. handleAuthnRequest declares
 * IdPErrorResponseException, the other methods IdPSSOServiceException.
 */
package com.sap.security.saml2.idp.api.sso;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles authentication requests and creates responses.
 */
public interface ISSOService {

	public SAML2Response handleAuthnQuery(SAML2AuthRequest aRequest) throws IdPSSOServiceException;

	/**
	 * Takes the requested authentication contexts as one string, not as a list.
	 */
	public boolean performLocalLogon(SAML2Config config, String authncontextnames, boolean forceAuthentication, HttpServletRequest request, HttpServletResponse response) throws IdPSSOServiceException;

	public SAML2Response handleAuthnRequest(SAML2Config config, SAML2AuthRequest aRequest, SAML2TrustedSP spConfig, HttpServletRequest req, HttpServletResponse resp, String responseLocation, SAML2Binding responseBinding) throws IdPErrorResponseException;

	/**
	 * Besides the configuration, it takes the relay state, the name ID for the service provider
	 * and the endpoint the response is meant for.
	 */
	public SAML2Response createUnsolicitedResponse(SAML2Config config, String relayState, SAML2NameID spNameID, SAML2Endpoint endpoint, HttpServletRequest request, HttpServletResponse response, boolean sendResponse) throws IdPSSOServiceException;

}
