/*
 * Implements the AbstractEndPoint hooks for attribute queries so that no SAML message is handled.
 * Each factory and lookup method returns null, acceptsResponses returns false, and each processing
 * and access-check method has an empty body. No state is kept besides the serialization id, so
 * nothing carries over between requests and the hooks need no call order.
 */
package com.sap.security.saml2.idp.core.endpoints;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.proxy.ProxyMessage;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.core.endpoints.callbacks.ISAML2MessageProcessorCallback;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dummy attribute query endpoint that does not process any messages.
 */
public class AttributeQueryEndPoint extends AbstractEndPoint {
	/**
	 * Serialization version id; keep it unchanged so serialized instances stay compatible.
	 */
	static final long serialVersionUID = -7574176509778462973L;

	@Override
	protected boolean acceptsResponses() {
		// Returning false marks this endpoint as not accepting SAML responses.
		return false;
	}

	@Override
	protected SAML2ResponseBase createBasicResponse(String topLevelStatusCode,
			Date issueInstant) throws SAML2Exception {
		// No response object is built; null comes back whatever the status code and issue instant.
		return null;
	}

	@Override
	protected SAML2RequestBase createRequestObject(String messageString)
			throws SAML2Exception {
		// The message string is not parsed; null is returned for any input, including null.
		return null;
	}

	@Override
	protected SAML2ResponseBase createResponseObject(String messageString)
			throws SAML2Exception {
		return null;
	}

	/**
	 * No access check is made, so AccessControlException is never thrown here, whether or not the
	 * request came over SOAP.
	 */
	@Override
	protected void doAccessControlCheck(SAML2Config config,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse,
			boolean isSoapRequest) throws AccessControlException {

	}

	/**
	 * Front-channel requests are ignored, so nothing is written to httpResponse, even when the
	 * request carries an artifact or a valid signature.
	 */
	@Override
	protected void doProcessFCRequest(SAML2Config config,
			SAML2Binding binding, SAML2RequestBase samlRequest,
			SAML2Artifact artifact, boolean requestHasValidSignature,
			SAML2TrustedSP spConfig, String relayState,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws IdPErrorResponseException, IdPFatalException {

	}

	@Override
	protected void doProcessPlainRequest(SAML2Config config,
			String relayState, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws IOException,
			IdPFatalException {

	}

	/**
	 * Responses are ignored here whatever the result of the general checks.
	 */
	@Override
	protected void doProcessResponse(SAML2Config config,
			boolean responsePassedGeneralChecks, SAML2Binding binding,
			SAML2ResponseBase samlResponse, SAML2TrustedSP spConfig,
			String relayState, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws IdPFatalException {

	}

	@Override
	protected void doProcessSOAPRequest(SAML2Config config,
			SAML2RequestBase samlRequest, SAML2TrustedSP spConfig,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws IdPErrorResponseException, IdPFatalException {

	}

	/**
	 * Proxy messages are dropped likewise; the method neither reads proxyMessage nor throws.
	 */
	@Override
	protected void doProcessProxyMessage(SAML2Config config,
			ProxyMessage proxyMessage, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws IOException,
			IdPFatalException {

	}

	@Override
	protected List<SAML2Endpoint> getAllResponseEndPoints(
			SAML2TrustedSP spConfig, SAML2Binding binding) {

		// Null, not an empty list, is returned for any service provider and binding.
		return null;
	}

	@Override
	protected ISAML2MessageProcessorCallback getCallbackForMessageVerification() {

		return null;
	}

	@Override
	protected SAML2Endpoint getDefaultResponseEndPoint(SAML2TrustedSP spConfig) {
		return null;
	}

	@Override
	protected String getMessageKeyForReceivedRequest() {
		return null;
	}

	@Override
	protected String getMessageKeyForReceivedResponse() {
		return null;
	}

	@Override
	protected SAML2Service getSAML2Service() {
		// No SAML2Service is named for this endpoint.
		return null;
	}

	@Override
	protected SignatureOption getSignatureOptionForOutgoingMessage(
			SAML2TrustedSP spConfig) {
		return null;
	}

	@Override
	protected ResponseEndPointInfo getEndPointInfoForErrorResponse(
			SAML2TrustedSP spConfig, SAML2RequestBase samlRequest,
			SAML2Binding requestBinding, boolean requestHasValidSignature) {
		// No endpoint info is given for error responses, whatever the request, its binding or its
		// signature state.
		return null;
	}
}
