/*
 * Adapts a generic SAML2 endpoint to Single Logout: it supplies the service identity, message
 * factories, signing option and response-endpoint lookups that the inherited logic asks for, then
 * sends each kind of incoming message to the IdP's SLO service. Front-channel and SOAP logout
 * requests first pass through extractSubjectNameID, which decrypts or checks the subject, so the
 * SLO service only receives a non-null subject. Logout responses are passed on with a flag saying
 * whether they passed the general checks and have the right type. Plain HTTP requests log out the
 * caller's current IdP session, and proxy logout requests resolve a single session from its client
 * id. Only static fields are declared, and each handler fetches the IdP service through
 * IdPServiceAccessor.
 */
package com.sap.security.saml2.idp.core.endpoints;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.proxy.ProxyLogoutRequest;
import com.sap.security.saml2.commons.proxy.ProxyMessage;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.core.endpoints.callbacks.ISAML2MessageProcessorCallback;
import com.sap.security.saml2.idp.core.endpoints.callbacks.SLOMessageProcessorCallback;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Single Logout end point.
 * <p>
 * Handles SAML2 logout requests from trusted SPs (front-channel and SOAP bindings), logout responses,
 * plain HTTP logout requests for the current IdP session and proxy logout requests. The actual logout
 * processing is delegated to the SLO service of the IdP.
 */
public class SLOEndPoint extends AbstractEndPoint {

	// --------------------------------------- Constants ---------------------------------------
	static final long serialVersionUID = -7271994954765733286L;
	/**
	 * Logger shared by all methods; every exception raised here is built with it, and tracing is
	 * guarded by its level checks.
	 */
	private static final Location LOC = Location.getLocation(SLOEndPoint.class);

	// --------------------------------------- Abstract methods implementation ---------------------------------------

	@Override
	protected SAML2Service getSAML2Service() {
		// Tells the inherited endpoint logic which SAML2 service this endpoint serves.
		return SAML2Service.SINGLE_LOGOUT_SERVICE;
	}

	@Override
	protected ISAML2MessageProcessorCallback getCallbackForMessageVerification() {
		// One shared callback instance is returned on every call rather than a new object per
		// message.
		return SLOMessageProcessorCallback.getInstance();
	}

	@Override
	protected SAML2ResponseBase createBasicResponse(String statusCode, Date issueInstant) throws SAML2Exception {
		// A fresh SLO response ID is generated on each call, so two basic responses never share an
		// ID; status code and issue instant are passed to the factory unchanged.
		String id = IDGenerator.generateSLOResponseID();
		SAML2ProtocolFactory protFactory = SAML2ProtocolFactory.getInstance();
		return protFactory.createLogoutResponse(id, statusCode, issueInstant);
	}

	@Override
	protected void doAccessControlCheck(SAML2Config samlConfigurationPIF, HttpServletRequest request, HttpServletResponse response,
			boolean isSOAPWithAttachment) throws AccessControlException {
		// Only SOAP-with-attachment calls are checked; front-channel calls, or a null
		// configuration, skip the check entirely. A denial surfaces as AccessControlException from
		// checkPermission, using the local IdP's back-channel policy and the "SLO" label.
		if (isSOAPWithAttachment && samlConfigurationPIF != null) {
			SAML2BackChannelSecurityPolicy backChannelSecurityPolicyPIF = samlConfigurationPIF.getLocalProvidersConfiguration().getLocalIdP()
					.getBackChannelSecurityPolicy();
			// use the SAML Commons services manager to get the endpoint security manager:
			SAML2CommonServicesManager.getInstance().getEndpointSecurityManagerInstance()
					.checkPermission(request, response, backChannelSecurityPolicyPIF, "SLO");
		}
	}

	@Override
	protected void doProcessFCRequest(SAML2Config samlConfigurationPIF, SAML2Binding binding, SAML2RequestBase samlRequest, SAML2Artifact samlArtifact,
			boolean requestHasValidSignature,
			SAML2TrustedSP spConfigPIF, String relayState, HttpServletRequest request, HttpServletResponse response) throws IdPErrorResponseException {
		// Any request type other than LogoutRequest is rejected with a Requester status, and the
		// SP name, binding name and Java class of the request are put into the error message.
		if (samlRequest instanceof SAML2LogoutRequest) {
			// extract what's needed:
			SAML2LogoutRequest logoutRequestPIF = (SAML2LogoutRequest) samlRequest;
			// Throws before tracing or delegation if the subject cannot be decrypted, is missing,
			// or arrives unencrypted when the SP must encrypt it.
			final SAML2NameID subjectNameID = extractSubjectNameID(samlConfigurationPIF, spConfigPIF, logoutRequestPIF);

			// The info guard keeps the XML representation of the request from being built when
			// info tracing is off.
			if (LOC.beInfo()) {
				LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.slo.sp_init.rec_request"), new Object[]{spConfigPIF.getName(),
							subjectNameID.getName(), subjectNameID.getFormat(), logoutRequestPIF.getSessionIndex(),
							logoutRequestPIF.getXMLRepresentation()});
			}

			//Delegate processing to SLO Service
			IIdPService idpService = IdPServiceAccessor.getIdPService();
			// The front-channel variant passes the binding, the signature check result and the
			// RelayState along with the subject and the SP configuration.
			idpService.getSLOService().handleExternalLogoutRequest(samlConfigurationPIF, logoutRequestPIF, subjectNameID,
																	binding, request, response,
																	requestHasValidSignature,
																	spConfigPIF,
																	relayState);
		} else {
			throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
																  "ASJ.saml20_idp.000038",
																  new Object[] {spConfigPIF.getName(),
																		  					  binding.getName(),
																		  					  samlRequest.getClass().getName()});
		}
	}

	@Override
	protected void doProcessSOAPRequest(SAML2Config samlConfigurationPIF, SAML2RequestBase samlRequest, SAML2TrustedSP spConfigPIF,
			HttpServletRequest request, HttpServletResponse response) throws IdPErrorResponseException {
		// Same type check as the front-channel path, but the SOAP path has no binding parameter,
		// so the error below names the SOAP binding explicitly.
		if (samlRequest instanceof SAML2LogoutRequest) {
			// extract what's needed:
			SAML2LogoutRequest logoutRequestPIF = (SAML2LogoutRequest) samlRequest;
			final SAML2NameID subjectNameID = extractSubjectNameID(samlConfigurationPIF, spConfigPIF, logoutRequestPIF);

			if (LOC.beInfo()) {
				LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.slo.sp_init.rec_request"), new Object[]{spConfigPIF.getName(),
							subjectNameID.getName(), subjectNameID.getFormat(), logoutRequestPIF.getSessionIndex(),
							logoutRequestPIF.getXMLRepresentation()});
			}

			//Delegate processing to SLO Service
			IIdPService idpService = IdPServiceAccessor.getIdPService();
			// The SOAP overload receives neither binding, signature flag nor RelayState, only the
			// configuration, request, subject, SP configuration and the servlet objects.
			idpService.getSLOService()
					.handleExternalLogoutRequest(samlConfigurationPIF, logoutRequestPIF, subjectNameID, response, spConfigPIF, request);
		} else {
			throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
																  "ASJ.saml20_idp.000038",
																  new Object[] {spConfigPIF.getName(),
																		  					  SAML2Binding.SOAP_BINDING.getName(),
																		  					  samlRequest.getClass().getName()});
		}

	}

	@Override
	protected void doProcessResponse(SAML2Config samlConfigurationPIF, boolean peqaCheckOK, SAML2Binding binding, SAML2ResponseBase samlResponse,
			SAML2TrustedSP spConfigPIF, String relayState, HttpServletRequest request, HttpServletResponse response)
			throws IdPFatalException {
		// Both values keep their defaults (null, false) unless the general checks passed and the
		// message really is a LogoutResponse; e.g. a passed check on a non-logout response still
		// ends with null and false.
		SAML2LogoutResponse logoutResponse = null;
		boolean peqaOK = false;
		if (peqaCheckOK) {
			if (samlResponse instanceof SAML2LogoutResponse) {
				peqaOK = true;
				logoutResponse = (SAML2LogoutResponse) samlResponse;
			} else {
				/*
				 * The general checks passed, but the message is NOT a logout
				 * response. It is only traced and the logout continues with
				 * the response marked as invalid.
				 */
				LOC.debugT("SLO endpoint received SAML2 response (via HTTP redirect binding) which is not a logout response. Ignoring it "
								+ "and trying to continue the logout doProcess anyway.");
				// Second trace names the issuer, binding and class of the unexpected response for
				// diagnosis.
				LOC.debugT(IdPResourceAccessor.getTraceMessage("ASJ.saml20_idp.000067"),
							new Object[]{samlResponse.getIssuer().getName(), binding.getName(), samlResponse.getClass().getName()});
			}
		}

		//Delegate processing to SLO Service
		IIdPService idpService = IdPServiceAccessor.getIdPService();
		// Called in every case, including a failed check, so the SLO service can continue the
		// logout with a null response flagged as not OK.
		idpService.getSLOService().handleLogoutResponse(samlConfigurationPIF, peqaOK, logoutResponse, request, response);
	}

	@Override
	protected void doProcessPlainRequest(SAML2Config samlConfigurationPIF, String relayState, HttpServletRequest request, HttpServletResponse response)
			throws IdPFatalException {
		//Get Idp session
		IIdPService idpService = IdPServiceAccessor.getIdPService();
		// Looks up the caller's own session; a session-management failure is wrapped as a fatal
		// error instead of being passed on.
		IIdPSession session;
		try {
			session = idpService.getSessionManagement().getCurrentSession(samlConfigurationPIF);
		} catch (IdPSessionMgmtException smEx) {
			throw new IdPFatalExceptionImpl(LOC, smEx);
		}

		//IDP session does not exist
		if (session == null) {
			// Without a current session there is nothing to log out, so the plain request fails
			// fatally rather than redirecting to the RelayState.
			throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000031");
		}

		if (LOC.beDebug()) {
			LOC.debugT("Received plain HTTP request for logout and redirect to URL \"{0}\" (RelayState).", new Object[] {relayState});
		}

		//Verify that IdP-initiated SLO is enabled
		SAML2LocalIdP locIDP = samlConfigurationPIF.getLocalProvidersConfiguration().getLocalIdP();
		// Even with a valid session, plain-request logout is refused unless the local IdP enables
		// IdP-initiated SLO.
		if (locIDP.isIdPInitiatedSLOEnabled()) {
			// The SLO service takes a collection, so the single current session is wrapped in a
			// list of capacity one.
			Collection<IIdPSession> sessionsToLogout = new ArrayList<IIdPSession>(1);
			sessionsToLogout.add(session);

			//Delegate processing to SLO Service
			idpService.getSLOService().handleLocalLogoutRequest(samlConfigurationPIF, request, response, sessionsToLogout, relayState);
		} else {
			throw new IdPFatalExceptionImpl(LOC, "exc.slo.idp_initiated_slo_disabled");
		}
	}

	@Override
	protected void doProcessProxyMessage(SAML2Config samlConfigurationPIF, ProxyMessage proxyMessagePIF, HttpServletRequest request,
			HttpServletResponse response) throws IOException, IdPFatalException {
		// The proxy message itself is traced only when debug tracing is on.
		if (LOC.beDebug()) {
			LOC.debugT("Received request for logout of proxied sessions: {0}.", new Object[] {proxyMessagePIF});
		}
		IIdPService idpService = IdPServiceAccessor.getIdPService();

		/*
		 * Obtain the IdPSessions that should be logged out.
		 */
		Collection<IIdPSession> sessionsToLogout = new ArrayList<IIdPSession>();
		// Only ProxyLogoutRequest is supported; any other proxy message is a fatal error at the
		// end of this method.
		if (proxyMessagePIF instanceof ProxyLogoutRequest) {
			ProxyLogoutRequest proxyLogoutRequest = (ProxyLogoutRequest) proxyMessagePIF;
			String sessionClientId = proxyLogoutRequest.getSessionClientId();
			// A null or empty client id is not an exception: the proxying SP's SLO is forwarded to
			// with a false result and an explanatory status instead.
			if (sessionClientId != null && sessionClientId.length() > 0) {
				try {
					// A lookup failure is only traced as a warning; the collection stays empty and
					// the code falls into the forward-with-error branch below.
					IIdPSession session = idpService.getSessionManagement().getSession(samlConfigurationPIF, sessionClientId);
					if (session != null) {
						sessionsToLogout.add(session);
					} else if (LOC.beWarning()) {
						LOC.warningT("IdP session with session clientId: {0} was not found.", new Object[] {sessionClientId});
					}
				} catch (IdPSessionMgmtException smEx) {
					if (LOC.beWarning()) {
						LOC.traceThrowableT(Severity.WARNING, "Could not obtain IdP session with session clientId: {0}", new Object[] {sessionClientId},
								smEx);
					}
				}

				// The list holds at most the one session found above; an empty list means the
				// client id did not resolve, which is reported back to the proxying SP rather than
				// thrown.
				if (!sessionsToLogout.isEmpty()) {
					//Delegate processing to SLO Service
					idpService.getSLOService().handleProxyLogoutRequest(samlConfigurationPIF, request, response, sessionsToLogout);
				} else {
					String errorStatus = "The specified session clientId in the ProxyLogoutRequest is not resolved to active IdP session";
					EndPointUtil.forwardToProxyingSPSLO(request, response, samlConfigurationPIF, false, errorStatus);
				}
			} else {
				String errorStatus = "Session clientId is not provided in the ProxyLogoutRequest";
				EndPointUtil.forwardToProxyingSPSLO(request, response, samlConfigurationPIF, false, errorStatus);
			}
		} else {
			throw new IdPFatalExceptionImpl(LOC, "exc.slo.unsupported.proxy.logout.message");
		}
	}

	// --------------------------------------- Auxiliary Methods ---------------------------------------

	/**
	 * Extracts the Subject Name ID from the LogoutRequest.
	 *
	 * If the LogoutRequest contains an EncryptedID, it will be decrypted using the IdP local private key.
	 *
	 * @param samlConfigurationPIF
	 *      The IdP local configuration
	 * @param spConfigPIF
	 *      The SP trusted configuration
	 * @param logoutRequestPIF
	 *      The LogoutRequest from the SP
	 * @return the extracted/decrypted Subject Name ID
	 * @throws IdPErrorResponseException
	 *      If the encrypted Subject Name ID could not be decrypted, if an unencrypted Subject Name ID is sent although
	 *      the SP is required to encrypt it, or if the extracted Subject Name ID is null
	 */
	private static SAML2NameID extractSubjectNameID(SAML2Config samlConfigurationPIF, SAML2TrustedSP spConfigPIF, SAML2LogoutRequest logoutRequestPIF)
			throws IdPErrorResponseException {
		// extract what's needed:
		SAML2NameID subjectNameID = null;
		// An EncryptedID takes precedence; the plain NameID is only read when no encrypted one is
		// present.
		SAML2EncryptedNameID encryptedSubjectNameID = logoutRequestPIF.getEncryptedNameID();
		if (encryptedSubjectNameID != null) {
			// The local IdP supplies the private key used for decryption.
			SAML2LocalIdP idp = samlConfigurationPIF.getLocalProvidersConfiguration().getLocalIdP();
			// Decrypt the encrypted SAML2 Subject name ID:
			try {
				// A decryption failure is treated as the requester's fault (Requester status),
				// while a configuration error, such as a key that cannot be obtained, is the
				// responder's fault; both carry UnknownPrincipal as the second-level status.
				subjectNameID = encryptedSubjectNameID.decrypt(idp.getPrivateKeyForEncryption());
			} catch (SAML2Exception ex) {
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
																	  "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal",
																	  "ASJ.saml20_idp.000028", ex);
			} catch (SAML2ConfigurationException ex) {
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
																	  "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal",
																	  "ASJ.saml20_idp.000028", ex);
			}
		} else {
			// Plain subject path; it may be null here, which the sanity check below turns into an
			// error.
			subjectNameID = logoutRequestPIF.getNameID();
			/*
			 * Reject an unencrypted subject if the trusted SP is configured
			 * to send it encrypted.
			 */
			if (subjectNameID != null && spConfigPIF.isToRequireEncryptedSingleLogoutSubject())
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
																	  "ASJ.saml20_idp.000037",
																	  new Object[] {subjectNameID.getName(),
																			  					  subjectNameID.getFormat(), spConfigPIF.getName()});
		}

		// test sanity:
		if (subjectNameID == null) {
			// notify the requester (SP):
			throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
																  "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal",
																  "ASJ.saml20_idp.000029");
		}
		// Never null at this point: every null case has thrown above.
		return subjectNameID;
	}

	/**
	 * Returns every SLO endpoint of the trusted SP for the given binding; despite its name, the
	 * parameter is the trusted SP configuration, not the IdP configuration.
	 */
	@Override
	protected List<SAML2Endpoint> getAllResponseEndPoints(SAML2TrustedSP samlConfigurationPIF, SAML2Binding responseBinding) {
		// get all end points (from all indices) for the requested response
		// binding:
		return samlConfigurationPIF.getSingleLogoutEndpoints(responseBinding);
	}

	/**
	 * Uses the trusted SP's default SLO endpoint.
	 */
	@Override
	protected SAML2Endpoint getDefaultResponseEndPoint(SAML2TrustedSP samlConfigurationPIF) {
		// get the trusted SP's default end point (for SLO service):
		return samlConfigurationPIF.getDefaultSingleLogoutEndpoint();
	}

	@Override
	protected SignatureOption getSignatureOptionForOutgoingMessage(SAML2TrustedSP samlConfigurationPIF) {
		// Signing of outgoing messages follows the trusted SP's setting for Single Logout
		// messages.
		return samlConfigurationPIF.isToSignSingleLogoutMessages();
	}

	@Override
	protected SAML2RequestBase createRequestObject(String requestXML) throws SAML2Exception {
		SAML2ProtocolFactory protFactory = SAML2ProtocolFactory.getInstance();
		// Parses incoming request XML as a logout request; parse errors propagate as
		// SAML2Exception.
		return protFactory.createLogoutRequest(requestXML);
	}

	@Override
	protected SAML2ResponseBase createResponseObject(String responseXML) throws SAML2Exception {
		SAML2ProtocolFactory protFactory = SAML2ProtocolFactory.getInstance();
		// Parses incoming response XML as a logout response; parse errors propagate as
		// SAML2Exception.
		return protFactory.createLogoutResponse(responseXML);
	}

	@Override
	protected String getMessageKeyForReceivedResponse() {
		// Trace key for received responses, resolved like other resource keys used here.
		return "ASJ.saml20_idp.000006";
	}

	@Override
	protected String getMessageKeyForReceivedRequest() {
		// Trace key used when a logout request is received.
		return "trc.endpoint.gen.received.logout_request";
	}

	@Override
	protected boolean acceptsResponses() {
		// Returning true lets this endpoint accept logout responses as well as requests, which
		// reach doProcessResponse.
		return true;
	}

	/**
	 * Always returns null, so the inherited logic gets no response endpoint information for error
	 * responses from this endpoint.
	 */
	@Override
	protected ResponseEndPointInfo getEndPointInfoForErrorResponse(SAML2TrustedSP spConfigPIF, SAML2RequestBase samlRequest, SAML2Binding requestBinding,
			boolean requestHasValidSignature) {
		// No response end point is provided for error responses of this end point.
		return null;
	}
}
