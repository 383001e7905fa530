/*
 * Runs a front-channel single logout that a service provider started, and answers that provider
 * once the logout is done. One constructor builds a new process from an incoming logout request,
 * resolving the affected IdP sessions through evaluateExternalLogoutRequest. The other rebuilds a
 * stored process from its persisted fields. Both go through init, which hands the shared state to
 * the parent and keeps the requesting SP's configuration and the binding its request came in on.
 * finish then traces the SP results, destroys local sessions and sends the logout response to the
 * SP, and only after that deletes the process from the database.
 */
package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.artifact.IdPArtifactServiceException;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.core.endpoints.EndPointUtil;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SPInitiatedFCSLOProcess extends FrontChannelSLOProcess {

	private static final Location LOC = Location.getLocation(SPInitiatedFCSLOProcess.class);
	
	/**
	 * Configuration of the SP that sent the logout request; it is null when the process is rebuilt
	 * from stored fields, so sendResponse then looks the SP up by issuer name.
	 */
	private SAML2TrustedSP _initialRequestIssuerConfig;
	/**
	 * Binding name of the incoming logout request; it drives endpoint selection in
	 * getResponseEndpoint and is the value persisted through getDBFieldInitialRequestBinding.
	 */
	private String _initialRequestBinding;
	
	/**
	 * Builds a new process for a freshly received logout request; the binding and relay state of
	 * that request are kept so the response can be sent back the same way.
	 */
	public SPInitiatedFCSLOProcess(IIdPService idpService, SLOPersistence persistence,
			SAML2Config config, SAML2LogoutRequest logoutRequest,
			SAML2NameID subjectNameID,
			SAML2Binding binding, String relayState,
			boolean requestHasValidSignature,
			SAML2TrustedSP initialRequestIssuerConfig, HttpServletRequest httpRequest) throws IdPErrorResponseException {
		
		super(idpService, config);
		
		String userName = null;
		// A request without an authenticated principal leaves userName null, and that null is
		// passed on to evaluateExternalLogoutRequest.
		if (httpRequest.getUserPrincipal() != null) {
			userName = httpRequest.getUserPrincipal().getName();
		}
        
		// Sessions are resolved before init because the subject ID handed to init is derived from
		// them through getUniqueSubjectID.
		Collection<IMutableIdPSession> mutableSessions =
			evaluateExternalLogoutRequest(logoutRequest, subjectNameID, userName, requestHasValidSignature);
		
		// existsInDB is false and a new process ID is generated; session IDs and front-channel
		// requests are passed as null because the live session collection is supplied instead, and
		// the binding is stored by its name.
		init(idpService, persistence, false, IDGenerator.generateSLOProcessID(), getUniqueSubjectID(mutableSessions),
				logoutRequest.getIssuer().getName(), initialRequestIssuerConfig, logoutRequest.getID(),
				logoutRequest.getReason(), mutableSessions, null, null, binding.getName(),
				relayState, false);
	}
	
	/**
	 * Rebuilds a process from stored fields: existsInDB is true, the issuer config and live
	 * sessions are null, and session IDs plus planned front-channel requests come from storage.
	 */
	public SPInitiatedFCSLOProcess(IIdPService idpService, SLOPersistence persistence,
			SAML2Config config,
			String id, String subjectID, String initialRequestIssuer, String initialRequestID,
			String logoutReason, List<String> sessionIDs, Collection<FrontChannelSLORequest> frontChannelSLORequests,
			String initialRequestBinding, String initialRelayStateOrRedirectURL,
			boolean partialLogoutBecauseOfErrorWhilePlanning) {
		
		super(idpService, config);
		
		init(idpService, persistence, true,
				id, subjectID, initialRequestIssuer, null,
				initialRequestID,
				logoutReason, null, sessionIDs, frontChannelSLORequests, initialRequestBinding,
				initialRelayStateOrRedirectURL, partialLogoutBecauseOfErrorWhilePlanning);
	}
	
	/**
	 * Passes everything except the issuer config and binding to the parent init, then keeps those
	 * two locally for use when the response is sent.
	 */
	private void init(IIdPService idpService, SLOPersistence persistence, boolean existsInDB,
			String id, String subjectID, String initialRequestIssuer, SAML2TrustedSP initialRequestIssuerConfig,
			String initialRequestID, String logoutReason,
			Collection<IMutableIdPSession> sessions, List<String> sessionIDs,
			Collection<FrontChannelSLORequest> frontChannelSLORequests, String initialRequestBinding,
			String initialRelayStateOrRedirectURL, boolean partialLogoutBecauseOfErrorWhilePlanning) {
		
		super.init(idpService, persistence, existsInDB, id, subjectID, initialRequestIssuer, initialRequestID,
				logoutReason, sessions, sessionIDs, frontChannelSLORequests, initialRelayStateOrRedirectURL,
				partialLogoutBecauseOfErrorWhilePlanning);
		
		_initialRequestIssuerConfig = initialRequestIssuerConfig;
		_initialRequestBinding = initialRequestBinding;
	}

	/**
	 * Steps run in a fixed order: local sessions are destroyed before the response is sent. The
	 * database record is removed last, so if sendResponse throws, deleteProcessFromDB is never
	 * reached and the stored process remains.
	 */
	public void finish(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IdPErrorResponseException {
		
		traceResultsOfSPSessionTerminations();
		
		destroyLocalSessions(httpRequest, httpResponse);
		
		sendResponse(httpRequest, httpResponse);
		
		deleteProcessFromDB();
	}
	
	@Override
	public boolean isSPInitiated() {
		return true;
	}

	@Override
	protected String getDBFieldInitialRequestBinding() {
		return _initialRequestBinding;
	}
	
	@Override
	protected boolean destroyClientContext() {
		return true;
	}
    
    /**
     * Picks the SP's logout endpoint, builds a logout response in that endpoint's binding, sends
     * it with the stored relay state and writes an audit entry.
     */
    private void sendResponse(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IdPErrorResponseException {
    	
		SAML2LocalIdP idp = _config.getLocalProvidersConfiguration().getLocalIdP();
		
		//In the case the issuer is available in the request
		SAML2TrustedSP requestingSPConfig = _initialRequestIssuerConfig;
		//If it isn't there, we may obtain it from the provider configuration (we should have the issuer)
		if (requestingSPConfig == null) {
			// Needed for a rebuilt process, where _initialRequestIssuerConfig was set to null by
			// the restoring constructor.
			requestingSPConfig = _config.getTrustedSPsConfiguration().getTrustedSP(_initialRequestIssuerName);
		}
		
		Exception exception = null;
		try {
			SAML2Endpoint endPoint = getResponseEndpoint(requestingSPConfig, _initialRequestBinding);
			SAML2Binding responseBinding = endPoint.getBinding();
			String destinationURL = endPoint.getResponseLocation();
			// Both null and empty response locations fall back to the endpoint's plain location.
			if ((destinationURL == null) || (destinationURL.length() == 0)) {
				// is ok to use the location - responselocation is not configured for the endpoint
				destinationURL = endPoint.getLocation();
				if(LOC.beDebug()) {
					LOC.debugT("Response location is not configured. Location will be used: {0}", new Object[]{destinationURL});
				}
			}

			AuditData auditData = new AuditData();
			// The SP's signing option is combined with the response binding to decide whether the
			// message, or for redirect the payload, gets signed.
			SignatureOption signatureOption = requestingSPConfig.isToSignSingleLogoutMessages();
			boolean signResponseOrPayload =
				EndPointUtil.shouldSAML2MessageOrPayloadBeSigned(signatureOption, responseBinding);

			if (LOC.beDebug()) {
				LOC.debugT("Sending logout response to the initiating SP {0} using {1} binding to URL {2}...",
						new Object[] {_initialRequestIssuerName, endPoint.getBinding(), destinationURL});
			}
			
			SAML2LogoutResponse logoutResponse;
			// For POST the signature, if required, sits inside the response XML itself, so the
			// audit records it as message-level signing.
			if(SAML2Binding.HTTP_POST_BINDING.equals(responseBinding)) {
				logoutResponse = createLogoutResponse(destinationURL, signResponseOrPayload, requestingSPConfig);
				HTTPPostBinding.sendSAML2Response(httpRequest, httpResponse, logoutResponse, _initialRelayStateOrRedirectURL);
				
				auditData.setSaml2ResponseBase(logoutResponse);
				auditData.setSigned(signResponseOrPayload);
			} 
			else if(SAML2Binding.HTTP_REDIRECT_BINDING.equals(responseBinding)) {
				logoutResponse = createLogoutResponse(destinationURL, false, requestingSPConfig); // make sure the payload is used for signing
				RedirectPayloadDeflate payload =
					_dataFactory.createRedirectPayloadDeflate(logoutResponse, _initialRelayStateOrRedirectURL);
				
				// The payload is signed with the IdP's private key using the requesting SP's
				// digest algorithm; the audit then records binding-level signing instead of
				// message signing.
				if (signResponseOrPayload) {
					payload.setDigestAlgorithm(requestingSPConfig.getDigestAlgorithm().toString());
					payload.sign(idp.getPrivateKeyForSignature());
				}
				HTTPRedirectBindingDeflate.redirect(httpResponse, destinationURL, payload);
				
				auditData.setSaml2ResponseBase(logoutResponse);
				auditData.setSignedOnBindingLevel(signResponseOrPayload);
			} 
			else if(SAML2Binding.HTTP_ARTIFACT_BINDING.equals(responseBinding)) {
				// For artifact binding the response is signed as XML and handed to the artifact
				// service under the issuer name, and only the artifact travels to the SP in the
				// redirect.
				logoutResponse = createLogoutResponse(destinationURL, signResponseOrPayload, requestingSPConfig);
				SAML2Artifact artifact = _artifactService.createArtifact(_config, _initialRequestIssuerName, logoutResponse);
				RedirectPayloadDeflate payload =
					_dataFactory.createRedirectPayloadDeflate(artifact, _initialRelayStateOrRedirectURL);
				HTTPRedirectBindingDeflate.redirect(httpResponse, destinationURL, payload);
				
				auditData.setSaml2ResponseBase(logoutResponse);
				auditData.setSigned(signResponseOrPayload);
			}
			else {
				//the binding of the chosen end point is not supported for logout responses
				throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "ASJ.saml20_idp.000022", 
						new Object[]{destinationURL, _initialRequestIssuerName, responseBinding});
			}
			
			// Both the audit entry and the detailed trace, which includes the full response XML,
			// are written only when info logging is enabled.
			if(LOC.beInfo()) {
				CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOC, "{0}", 
						new Object[]{CommonSAML2Utils.getIssuedLogoutResponseAuditString(auditData)});
				LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.slo.sp_init.send_response_fc"), 
									new Object[]{logoutResponse.getTopLevelStatusCode(), logoutResponse.getSecondLevelStatusCode(),
												 _initialRequestIssuerName, destinationURL, responseBinding.getName(),
												 logoutResponse.getXMLRepresentation()});
			}
		} 
		catch (IOException e1) {
			exception = e1;
			
		} catch (SAML2Exception e2) {
			exception = e2;
			
		} catch(SAML2ConfigurationException e3) {
			exception = e3;

		} catch (IdPArtifactServiceException e4) {
			exception = e4;	
		}
		
		// Any of the four caught checked exceptions is rewrapped as a Responder error naming the
		// SP, with the original as cause.
		if(exception != null)
			throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "ASJ.saml20_idp.000024", 
						new Object[]{_initialRequestIssuerName}, exception);
    }
	
	/**
	 * Chooses the endpoint in three steps: the default endpoint if its binding matches the
	 * request's, else the first endpoint registered for that binding, else the default endpoint if
	 * it is front-channel. Example: a request arrives by redirect, the default endpoint is POST
	 * and no redirect endpoint exists, so the POST default is used; with no usable endpoint at
	 * all, error 000021 is thrown.
	 */
	private SAML2Endpoint getResponseEndpoint(SAML2TrustedSP requestingSPConfig, String initialRequestBinding) 
		throws IdPErrorResponseException {
		
		//use the default end point, but only if the binding matches
		SAML2Endpoint defaultEndPoint = requestingSPConfig.getDefaultSingleLogoutEndpoint();
		if (defaultEndPoint != null) {
			//Check for null protects against wrongly configured SPs.
			if(defaultEndPoint.getBinding().getName().equalsIgnoreCase(initialRequestBinding)) {
				if(LOC.beDebug())
					LOC.debugT("Sending logout response to the default end point of service provider {0}.",
							new Object[] {_initialRequestIssuerName});
				return defaultEndPoint;
			}
		}
		
		//use any other endpoint, but only if the binding matches
		List<SAML2Endpoint> endPoints = requestingSPConfig.getSingleLogoutEndpoints(SAML2Binding.getBinding(initialRequestBinding));
		if ((endPoints != null) && (!endPoints.isEmpty())) {
			//get the first end point - there may be more than one, but we do not care
			if(LOC.beDebug())
				LOC.debugT("Sending logout response to the end point of service provider {0} which is available for binding {1} " +
						"(which was the binding by which the service provider sent its logout request).",
						new Object[] {requestingSPConfig.getName(), initialRequestBinding});
			// Only the first of several matching endpoints is ever used.
			return endPoints.get(0);
		}

		//if we are not successful yet, use the default end point if it is front-channel based
		if ((defaultEndPoint != null) && (defaultEndPoint.getBinding().usesFrontChannel())) {
			if(LOC.beDebug())
				LOC.debugT("Sending logout response to the default end point of service provider {0}.",
						new Object[]{requestingSPConfig.getName()});
				return defaultEndPoint;
		}
		
		//no applicable end point was found
		throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "ASJ.saml20_idp.000021", 
					new Object[]{requestingSPConfig.getName()});
	}
}
