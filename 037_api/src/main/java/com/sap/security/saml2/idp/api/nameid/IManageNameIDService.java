/*
 * Declares the IdP's three entry points for ManageNameID: answering a request from an SP,
 * processing an SP's response, and starting a change locally. Each receives the global SAML2Config
 * and the SP's SAML2TrustedSP configuration.
 */
package com.sap.security.saml2.idp.api.nameid;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles ManageNameID requests and responses.
 */
public interface IManageNameIDService {

	/**
	 * Returns the response to send back; isBackChannel tells whether the request arrived over a
	 * back channel. Failures meant to be reported as a SAML error response surface as
	 * IdPErrorResponseException.
	 */
	public SAML2ManageNameIDResponse handleManageNameIDRequest(SAML2ManageNameIDRequest mniRequest, SAML2Config config, SAML2TrustedSP spConfig, boolean isBackChannel) throws SAML2Exception, IdPErrorResponseException;

	/**
	 * The caller decides whether the response is valid and passes that outcome as responseIsValid,
	 * together with the HTTP request, the HTTP response and relayState.
	 */
	public void handleManageNameIDResponse(ServletContext servletContext, SAML2ManageNameIDResponse mniResponse, SAML2Config config, boolean responseIsValid, HttpServletRequest httpRequest, HttpServletResponse httpResponse, String relayState, SAML2TrustedSP spConfig) throws IdPManageNameIDServiceException, IdPFatalException;

	/**
	 * Follows the SAML ManageNameID choice, where terminate ends the name ID and newId otherwise
	 * replaces it; no request message is involved.
	 */
	public void handleLocalManageNameIDRequest(SAML2TrustedSP spConfig, SAML2NameID saml2NameID, boolean terminate, String newId, SAML2Config config) throws IdPFatalException;

}
