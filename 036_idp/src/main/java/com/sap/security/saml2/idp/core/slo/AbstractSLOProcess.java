package com.sap.security.saml2.idp.core.slo;

import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedSPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableSPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.ISessionManagement;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.idp.core.endpoints.EndPointUtil;
import com.sap.security.saml2.idp.core.endpoints.callbacks.SLOMessageProcessorCallback;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractSLOProcess {

	private static Location LOC = Location.getLocation(AbstractSLOProcess.class);

	private static final SAML2ProtocolFactory _protocolFactory = SAML2ProtocolFactory.getInstance();
	protected static final SAML2DataFactory _dataFactory = SAML2DataFactory.getInstance();

	protected ISessionManagement _sessionMgmt;
	protected SAML2Config _config;
	protected String _subjectID;
	protected String _initialRequestIssuerName;
	protected String _initialRequestID;
	protected String _logoutReason;

	protected boolean _partialLogoutBecauseOfErrorWhilePlanning = false;
	private boolean _allLocalSessionsTerminated = false;

	protected AbstractSLOProcess(IIdPService idpService, SAML2Config config) {
		_sessionMgmt = idpService.getSessionManagement();
		_config = config;
	}

	protected void init(String subjectID, String logoutReason, String initialRequestIssuer, String initialRequestID, boolean partialLogoutBecauseOfErrorWhilePlanning) {
		_subjectID = subjectID;
		_logoutReason = logoutReason;
		_initialRequestIssuerName = initialRequestIssuer;
		_initialRequestID = initialRequestID;

		// Once any call has flagged a partial logout, a later init() call cannot clear the flag
		// again; it can only be raised.
		if (_partialLogoutBecauseOfErrorWhilePlanning == false) {
			_partialLogoutBecauseOfErrorWhilePlanning = partialLogoutBecauseOfErrorWhilePlanning;
		}
	}

	/**
	 * Evaluates an incoming logout request.
	 * <pre>
	 * - Collects the IdP sessions referenced by the SessionIndexes of the request
	 * - Ignores SessionIndexes whose IdP session has already been found
	 * - Sets the status of the issuing SP's sessions to "in termination"
	 * </pre>
	 *
	 * @throws IdPErrorResponseException if no session to terminate could be found.
	 */
	protected Collection<IMutableIdPSession> evaluateExternalLogoutRequest(
		SAML2LogoutRequest logoutRequest, SAML2NameID subjectNameIDFromRequest)
	throws IdPErrorResponseException {
		// This overload audits without a user name and records the request as not signed on the
		// binding level.
		return evaluateExternalLogoutRequest(logoutRequest, subjectNameIDFromRequest, null, false);
	}

	/**
	 * Evaluates an incoming logout request.
	 * <pre>
	 * - Collects the IdP sessions referenced by the SessionIndexes of the request
	 * - Ignores SessionIndexes whose IdP session has already been found
	 * - Sets the status of the issuing SP's sessions to "in termination"
	 * </pre>
	 *
	 * @throws IdPErrorResponseException if no session to terminate could be found.
	 */
	protected Collection<IMutableIdPSession> evaluateExternalLogoutRequest(
		SAML2LogoutRequest logoutRequest, SAML2NameID subjectNameIDFromRequest, String userName, boolean requestHasValidSignature)
	throws IdPErrorResponseException {
		if (LOC.beDebug()) {
			LOC.debugT("Evaluating logout request...");
		}

		AuditData auditData = new AuditData();

		final String spName = logoutRequest.getIssuer().getName();
		if( LOC.beInfo() ){
			LOC.infoT( IdPResourceAccessor.getTraceMessage( "trc.slo.general.collect_sps" ), new Object[] { subjectNameIDFromRequest.getName(), subjectNameIDFromRequest.getFormat() } );
		}
		auditData.setLogoutRequest( logoutRequest );
		auditData.setNameID( subjectNameIDFromRequest );
		auditData.setSignedOnBindingLevel( requestHasValidSignature );
		if( logoutRequest.getEncryptedNameID() != null ){
			auditData.setSAML2NameIDEncrypted( true );
		}

		CommonSAML2Utils.getAuthenticationCategory().logT(
			Severity.INFO, LOC, "{0}", new Object[]{CommonSAML2Utils
				.getAcceptedLogoutRequestAuditString( auditData, userName )} );

		List<String> sessionIndices = logoutRequest.getSessionIndex();

		if( LOC.beDebug() ){
			LOC.debugT( "The logout request contains the following SP sessions to be terminated: ", new Object[] { sessionIndices } );
		}

		// At least one SessionIndex is required; without one, nothing could identify which IdP
		// sessions to end.
		if( sessionIndices == null || sessionIndices.isEmpty() ){
			throw new IdPErrorResponseExceptionImpl( LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "exc.slo.no_sessions" );
		}

		Collection<IIdPSession> sessions                = null;
		int                     invalidSessionIndexes   = 0;
		int                     sessionMgmtErrors       = 0;
		int                     idStoreErrors           = 0;
		Map<String, IIdPSession> distinctSessionIDsToInstancesMap = new HashMap<String, IIdPSession>( sessionIndices.size() );

		Iterator<String> sessionIndexIterator = sessionIndices.iterator();
		while( sessionIndexIterator.hasNext() ){
			String      currentSpSessionIndex = sessionIndexIterator.next();
			IIdPSession currentSession = null;

			// Gather the IdP session related to the current SP session ID

			try{
				currentSession = _sessionMgmt.getSession( _config, spName, currentSpSessionIndex );
			} catch( IdPSessionMgmtException sessionMgmtException ){
			  if (LOC.beDebug()) {
				LOC.traceThrowableT( Severity.DEBUG, "Failed to get IdP session based on SP session index {0} and SP name {1} from logout request.", new Object[] { currentSpSessionIndex, spName }, sessionMgmtException );
			  }
				invalidSessionIndexes ++;
				continue;
			}

			// A null result is counted as an invalid index, in the same way as a lookup that
			// throws.
			if( currentSession == null ){
			  if (LOC.beDebug()) {
				LOC.debugT( "There is an IdP session associated with an SP session with session index {0} and SP name {1} as contained in the logout request. This IdP session will not be terminated during Single Logout.", new Object[] { currentSpSessionIndex, spName } );
			  }
				invalidSessionIndexes ++;
				continue;
			}

			// Does the current IdP session contain an SP session
			// of the SP that sent the logout request.

			SAML2NameID      subjectNameIDFromSPSession;
			ISPSession       currentSPSession;

			try{
				currentSPSession = currentSession.getSPSession( spName );
			} catch( IdPSessionMgmtException sessionMgmtException ){
			  if (LOC.beDebug()) {
				LOC.traceThrowableT(
										   Severity.DEBUG, "Failed to get SP session for SP {0} from IdP session {1}. "
										   +"This IdP session will not be terminated during Single Logout.",
										   new Object[] { spName, currentSession.getID() }, sessionMgmtException
									   );
			  }
				sessionMgmtErrors ++;
				continue;
			}

			if( currentSPSession == null ){
			  if (LOC.beDebug()) {
				LOC.debugT(
										   "Did not get SP session for SP {0} from IdP session {1} "
										   +"(although the IdP session has been found by the SP "
										   +"session''s SessionIndex and SP name). "
										   +"This IdP session will not be terminated during Single Logout.",
										   new Object[] { spName, currentSession.getID() }
									   );
			  }
				invalidSessionIndexes ++;
				continue;
			}

			try{
				subjectNameIDFromSPSession = currentSPSession.getSubjectNameID();
			} catch( IdPIdentityStoreException idStoreException ){
			  if (LOC.beDebug()) {
				LOC.traceThrowableT(
										   Severity.DEBUG, "Did not get subject name ID for SP session {0} "
										   +"with SP {1} in IdP session {2} "
										   +"(although the IdP session has been found by the SP "
										   +"session''s SessionIndex and SP name). "
										   +"This IdP session will not be terminated during Single Logout.",
										   new Object[] { currentSPSession.getSessionIndex(), spName, currentSession.getID() },
										   idStoreException
									   );
			  }
				idStoreErrors ++;
				continue;
			}

			String subjectNameFromSPSession = subjectNameIDFromSPSession.getName();
			String subjectNameFromRequest   = subjectNameIDFromRequest.getName();
			String subjectFormatFromSPSession = subjectNameIDFromSPSession.getFormat();

			// A missing format on either side is treated as "unspecified" before comparing. This
			// lets a NameID without a format match one that is explicitly unspecified.
			if( subjectFormatFromSPSession == null ){
				subjectFormatFromSPSession = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
			}

			String subjectFormatFromRequest = subjectNameIDFromRequest.getFormat();

			if( subjectFormatFromRequest == null ){
				subjectFormatFromRequest = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
			}

			// Both the name and the format must match exactly (case-sensitive), or this IdP
			// session is skipped for this index.
			if( subjectNameFromSPSession.equals( subjectNameFromRequest ) == false ||
				subjectFormatFromSPSession.equals( subjectFormatFromRequest ) == false ){

				if( LOC.beDebug() ){
					LOC.debugT(
						"The subject \"{0}\" (format \"{1}\") from the logout request "
						+"does not match the subject \"{2}\" (format \"{3}\") stored for the "
						+"SP session. This IdP session will not be terminated during Single Logout.",
						new Object[] {
							subjectNameIDFromRequest, subjectFormatFromRequest,
							subjectNameFromSPSession, subjectFormatFromSPSession
						}
					);
				}

				invalidSessionIndexes ++;
				continue;
			}

			// If the IdP session has also been found by another SP session ID
			// contained in the logout request, do not add it again.

			String globalSessionIndex = currentSession.getID();

			// Several SessionIndexes may map to one IdP session. Keying by the global session ID
			// keeps each IdP session only once.
			if( !distinctSessionIDsToInstancesMap.containsKey( globalSessionIndex ) ){
				if( LOC.beDebug() ){
					LOC.debugT( "Found session to be terminated: {0}", new Object[] { globalSessionIndex } );
				}

				distinctSessionIDsToInstancesMap.put( globalSessionIndex, currentSession );
			} else {
				if( LOC.beDebug() ){
					LOC.debugT(
						"Ignoring service provider session index \"{0}\" because global session "+
						"\"{1}\" is already marked for logout.", new Object[] { currentSpSessionIndex, globalSessionIndex }
					);
				}

				continue;
			}
		}

		sessions = distinctSessionIDsToInstancesMap.values();

		// Requester status is raised only when no index survived. Partial failures carry on but
		// set the partial-logout flag below.
		if( sessions == null || sessions.isEmpty() ){
			throw new IdPErrorResponseExceptionImpl(
				LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "exc.slo.no_sessions_after_sessionindex_check",
				new Object[] {
					invalidSessionIndexes, sessionMgmtErrors + idStoreErrors
				}
			);
		}

		// Even a single skipped index makes the final response report PartialLogout.
		if( invalidSessionIndexes != 0 || sessionMgmtErrors != 0 || idStoreErrors != 0 ){
			if( LOC.beDebug() ){
				LOC.debugT(
					"{0} session indices from the logout request of SP {1} have been ignored. "
					+"{2} of them were invalid, {3} of them were affected by errors in "
					+"the IdP session management, {4} by errors in the identity store service. "
					+"See previous traces for details.", new Object[] {
						invalidSessionIndexes + sessionMgmtErrors + idStoreErrors, spName,
						invalidSessionIndexes, sessionMgmtErrors, idStoreErrors
					}
				);
			}

			// The logout process goes on; the flag makes the final
			// LogoutResponse contain the PartialLogout status code.

			_partialLogoutBecauseOfErrorWhilePlanning = true;
		}

		if( LOC.beDebug() ){
			LOC.debugT( "Setting the status of all found IdP sessions to \"in termination\"." );
		}

		Collection<IMutableIdPSession> resultSessions = new ArrayList<IMutableIdPSession>( sessions.size() );

		{
			Iterator<IIdPSession> sessionIterator = sessions.iterator();

			while( sessionIterator.hasNext() ){
				IIdPSession currentSession = sessionIterator.next();

				try{
					IMutableIdPSession mutableSession = currentSession.getMutableInstance();

					// Only the issuing SP's session is marked here. It is not committed in this
					// method, and a session whose mutable instance fails is left out of the
					// result.
					mutableSession.getMutableSPSession( spName ).setStatus( SessionStatus.SESSION_STATUS_IN_TERMINATION );

					resultSessions.add( mutableSession );
				} catch( IdPSessionMgmtException sessionMgmtException ){
				  if (LOC.beDebug()) {
					LOC.traceThrowableT(
											   Severity.DEBUG,
											   "Failed to set the status of SP session with SP {0} to \"in termination\". "
											   +"Continuing the logout process anyway because this is not critical.",
											   new Object[] { spName }, sessionMgmtException
										   );
				  }
					/*
					 * The logout process goes on; the flag makes the final
					 * LogoutResponse contain the PartialLogout status code.
					 */
					_partialLogoutBecauseOfErrorWhilePlanning = true;
				}
			}
		}
		return resultSessions;
	}

	/**
	 * Builds the execution plan for the sessions returned by
	 * getSessionsForCreationOfExecutionPlan.
	 * <pre>
	 * - Sets the status of each IdP session to "in termination"
	 * - Collects, per SP with active sessions, the related IdP session IDs
	 * - Adds an SLO request for each such SP; if that fails, the SP sessions
	 *   are set to "termination failed"
	 * </pre>
	 */
	protected void createExecutionPlan() throws IdPErrorResponseException {
		if( LOC.beDebug() ){
			LOC.debugT(
				"Creating execution plan for termination of the following sessions "+
				"of subject {0}: {1}", new Object[] { _subjectID, getSessionIDs() }
			);
		}

		Map<String, List<String>> spNameToListOfSessionIDsMap =
			new HashMap<String, List<String>>();

		Collection<IMutableIdPSession> sessions = getSessionsForCreationOfExecutionPlan();

		Iterator<IMutableIdPSession> sessionIterator = sessions.iterator();
		while( sessionIterator.hasNext() ){
			IMutableIdPSession session = sessionIterator.next();

			try{
				// Set the status of the IdP session to in-termination

				session.setStatus( SessionStatus.SESSION_STATUS_IN_TERMINATION );
				// A failed commit is only logged. The SP sessions of this IdP session are still
				// collected below.
				session.commit();
			} catch( IdPSessionMgmtException sessionMgmtException2 ){
			  if (LOC.beDebug()) {
				LOC.traceThrowableT(
										   Severity.DEBUG,
										   "Failed to set status of session {0} to \"in termination\". "
										   +"Continuing the logout process anyway because this is not critical.",
										   new Object[] { session.getID() }, sessionMgmtException2
									   );
			  }
			}

			try{
				// Only SP sessions that are still ACTIVE are collected. The issuing SP, already
				// "in termination", therefore gets no back-channel request.
				Collection<String> spsWithActiveSessions = session.getAllSPsWithSessionStatus( SessionStatus.SESSION_STATUS_ACTIVE );

				if( spsWithActiveSessions != null && !spsWithActiveSessions.isEmpty() ){
					Iterator<String> spNameIterator = spsWithActiveSessions.iterator();

					while( spNameIterator.hasNext() ){
						String spName = spNameIterator.next();
						List<String> sessionIDsForCurrentSP = spNameToListOfSessionIDsMap.get( spName );

						if( sessionIDsForCurrentSP == null ){
							// The map groups IdP session IDs per SP. For example, two IdP sessions
							// that both hold an SP "A" give A → [id1, id2], so A gets one request
							// for both.
							sessionIDsForCurrentSP = new ArrayList<String>( sessions.size() );
							spNameToListOfSessionIDsMap.put( spName, sessionIDsForCurrentSP );
						}

						sessionIDsForCurrentSP.add( session.getID() );
					}
				}
			} catch( IdPSessionMgmtException sessionMgmtException ){
			  if (LOC.beDebug()) {
				LOC.traceThrowableT(
										   Severity.DEBUG,
										   "Failed to retrieve all SPs which have active sessions associated "
										   +"with IdP session {0}. If there are any such SP sessions, they "
										   +"will not be terminated. Continuing the logout process anyway "
										   +"because this is not critical.",
										   new Object[] { session.getID() }, sessionMgmtException
									   );
			  }
			}
		}

		if( LOC.beInfo() ){
		  Set<String> allSPNames =spNameToListOfSessionIDsMap.keySet();

			if( this._initialRequestIssuerName != null ){
				Collection<String> allSpNamesIncludingRequestIssuer = new ArrayList<String>( allSPNames.size() + 1 );
				allSpNamesIncludingRequestIssuer.addAll( allSPNames );
				allSpNamesIncludingRequestIssuer.add( this._initialRequestIssuerName );

				LOC.infoT( IdPResourceAccessor.getTraceMessage( "trc.slo.sp_init.list_sps" ), new Object[] { _subjectID, allSpNamesIncludingRequestIssuer, this._initialRequestIssuerName } );
			} else {
				LOC.infoT( IdPResourceAccessor.getTraceMessage( "trc.slo.idp_init.list_sps" ), new Object[] { _subjectID, allSPNames } );
			}
		}

		// The loop below sends every SP that has active sessions to addSLORequest. When that
		// returns false, the sessions stay in the process, so the final response reports
		// PartialLogout rather than Responder.
		SAML2TrustedSPsConfig spsConfig = this._config.getTrustedSPsConfiguration();

		// Check for each service provider ...

		Iterator<Map.Entry<String, List<String>>> spNameToListOfIdPSessionIDsMappingIterator = spNameToListOfSessionIDsMap.entrySet().iterator();

		while( spNameToListOfIdPSessionIDsMappingIterator.hasNext() ){
			Map.Entry<String, List<String>> spNameToListOfIdPSessionIDsMapping = spNameToListOfIdPSessionIDsMappingIterator.next();
			String            spName                   = spNameToListOfIdPSessionIDsMapping.getKey();
			List<String>      sessionIDsForCurrentSP   = spNameToListOfIdPSessionIDsMapping.getValue();
			SAML2TrustedSP    sp                       = spsConfig.getTrustedSP( spName );

			// sp may be null if spName is not in the trusted-SP configuration. addSLORequest gets
			// it as is, and the sp.getName() call in the catch below would then throw outside the
			// catch.
			if( !this.addSLORequest( sp, sessionIDsForCurrentSP ) ){
				if( LOC.beError() ){
					LOC.errorT(
						"Cannot terminate the SP sessions with service provider {0} in IdP sessions {1} "+
						"because there is no known Single Logout end point to contact the SP "+
						"using any supported binding that can be used in the current context. "+
						"Setting the SP sessions' status to \"termination failed\".",
						new Object[] { spName, sessionIDsForCurrentSP }
					);
				}

				// The SP cannot be reached, so the overall response must report PartialLogout even
				// if all other SPs succeed.
				_partialLogoutBecauseOfErrorWhilePlanning = true;

				// Mark all affected SP sessions as "termination failed"

				Iterator<String> sessionIDIterator = sessionIDsForCurrentSP.iterator();

				while( sessionIDIterator.hasNext() ){
					String session = sessionIDIterator.next();

					try{
						IMutableIdPSession mutableSession = getMutableSession( session );

						mutableSession.getMutableSPSession( spName ).setStatus( SessionStatus.SESSION_STATUS_TERMINATION_FAILED );
						// Each affected IdP session is committed separately. One failing commit
						// does not stop the others from being marked.
						mutableSession.commit();
					} catch( IdPSessionMgmtException sessionMgmtException ){
					  if (LOC.beDebug()) {
						LOC.traceThrowableT(
												   Severity.DEBUG,
												   "Failed to set status of SP session with SP {0} to \"termination failed\".",
												   new Object[] { sp.getName() }, sessionMgmtException
											   );
					  }
					}
				}
			}
		}
	}

	/**
	 * Sends the SLO requests of the passed queue over the back-channel (SOAP),
	 * trying the end points of each SP until a response is received,
	 * and applies the results.
	 */
	protected void processBackChannelQueue(
		Collection<BackChannelSLORequest> allRequests
	){
		if( allRequests == null || allRequests.isEmpty() ){
			return;
		}

		Queue<BackChannelSLORequest>      queue;

		// A Queue argument is consumed in place by poll(), so the caller's collection is empty
		// afterwards. Any other collection is copied first, leaving the original untouched.
		if( allRequests instanceof Queue ){
			queue     = (Queue<BackChannelSLORequest>)allRequests;
		} else {
			queue     = new ConcurrentLinkedQueue<BackChannelSLORequest>( allRequests );
		}

		SAML2LocalIdP     idp                      = this._config.getLocalProvidersConfiguration().getLocalIdP();

		while( !queue.isEmpty() ){
			BackChannelSLORequest sloRequest = queue.poll();

			Iterator<SAML2Endpoint> endPointIterator = sloRequest.getEndPointIterator();
			boolean responseReceived = false;

			while( !responseReceived && endPointIterator.hasNext() ){
				SAML2Endpoint endpoint = endPointIterator.next();

				SAML2LogoutResponse   logoutResponse;
				boolean               responseIsValid;

				try{
					if( LOC.beDebug() ){
						LOC.debugT( "Sending next logout request to SP {0} over back-channel.", new Object[] { sloRequest.getSPName() } );
					}

					/**1. Get the SP's destination. */

					HTTPDestination soapEndpointDestination = endpoint.getDestination();

					/**2. Create SAML 2.0 logout request and send it over back channel. */

					if( soapEndpointDestination != null ){
						final String URL = soapEndpointDestination.getUrl();
						SignatureOption signatureOptionForCurrentSP     = sloRequest.getSPConfig().isToSignSingleLogoutMessages();
						boolean         shouldCurrentLogoutReqBeSigned  = EndPointUtil.shouldSAML2MessageOrPayloadBeSigned(
							signatureOptionForCurrentSP,
							SAML2Binding.SOAP_BINDING
						);
						SAML2LogoutRequest    logoutRequest   = createLogoutRequest( sloRequest, URL, shouldCurrentLogoutReqBeSigned );
						String                logoutRequestXML = logoutRequest.generate();

						if( LOC.beInfo() ){
							LOC.infoT( IdPResourceAccessor.getTraceMessage( "trc.slo.general.send_request" ), new Object[] { sloRequest.getSPName(), URL, SAML2Binding.SOAP_BINDING.getName(),
									logoutRequest.getXMLRepresentation() } );
						}

						// Send SAML 2.0 logout request over SOAP

						SAML2ResponseBase response = SOAPHTTPBinding.sendSOAPRequest(
							soapEndpointDestination.getURLConnection(),
							logoutRequestXML
						);

						// This is set before the response type is checked and validated. Any reply
						// at all stops the search for further end points, even one that later
						// counts as invalid.
						responseReceived = true;

						if( response instanceof SAML2LogoutResponse ){
							logoutResponse = (SAML2LogoutResponse)response;

							if( LOC.beInfo() ){
								AuditData auditData = new AuditData();
								auditData.setSaml2ResponseBase( logoutResponse );
								CommonSAML2Utils.getAuthenticationCategory().logT(
									Severity.INFO, LOC, "{0}", new Object[]{CommonSAML2Utils
										.getReceivedLogoutResponseAuditString( auditData )} );
								LOC.infoT(
									IdPResourceAccessor.getTraceMessage( "ASJ.saml20_idp.000006" ),
									new Object[] {
										logoutResponse.getTopLevelStatusCode(), logoutResponse.getSecondLevelStatusCode(),
										logoutResponse.getStatusMessage(),
										logoutResponse.getIssuer().getName(),
										SAML2Binding.SOAP_BINDING,
										logoutResponse.getXMLRepresentation()
									}
								);
							}

							/**3. Validate the incoming logout response. */
							EndPointUtil.ensureReceivedSAML2MessageIsValid(
								idp, logoutResponse, null, sloRequest.getSPConfig(),
								SAML2Binding.SOAP_BINDING, true,
								SLOMessageProcessorCallback.getInstance()
							);

							responseIsValid = true;
						} else {
							if( LOC.beDebug() ){
								LOC.debugT( "The response received from SP {0} via SOAP is not a SAML2 logout response. Cannot process it.", new Object[] { sloRequest.getSPName() } );
							}

							logoutResponse  = null;
							responseIsValid = false;
						}
					} else {
						if( LOC.beDebug() ){
							LOC.debugT(
								"There is no HTTP destination available for the single logout SOAP endpoint of SP {0}. "
								+"Cannot send logout request to that SP.", new Object[] { sloRequest.getSPName() }
							);
						}

						logoutResponse  = null;
						responseIsValid = false;
					}
				} catch( Exception e ){
					if( LOC.beError() ){
						LOC.traceThrowableT( Severity.WARNING, "Back-channel logout failed for subject {0} with service provider {1}", new Object[] { _subjectID, sloRequest.getSPName() }, e );
					}
					logoutResponse  = null;
					responseIsValid = false;
				}

				// This runs once per end point tried, so a failing end point marks the request
				// FAILED before the next one is tried. A later valid response overwrites that
				// status.
				this.applyResultOfLogoutRequest( sloRequest, logoutResponse, responseIsValid );

				if( !responseReceived && LOC.beDebug() ){
					if( endPointIterator.hasNext() ){
						LOC.debugT(
							"There are more back-channel end points for SP {0}. Trying the next one.",
							new Object[] { sloRequest.getSPName() }
						);
					}
				}
			}

			if( !responseReceived ){
				if( LOC.beDebug() ){
					LOC.debugT(
						"None of the back-channel end points of SP {0} sent a Single Logout Response. "+
						"Setting the status of the logout request and the corresponding SP sessions "+
						"of subject {1} to \"failed\".",
						new Object[] { sloRequest.getSPName(), _subjectID }
					);
				}

				// This runs only when every end point threw before a reply arrived, or when there
				// were no end points. The request is then marked failed once more, as a final
				// state.
				this.applyResultOfLogoutRequest( sloRequest, null, false );
			}
		}
	}

	/**
	 * Creates a logout request containing the subject's NameID for the SP.
	 *  Sets all SP sessions as being "in termination".
	 *
	 * @throws SAML2Exception
	 * @throws SAML2ConfigurationException
	 * @throws IdPSessionMgmtException
	 * @throws IdPIdentityStoreException
	 */
	protected SAML2LogoutRequest createLogoutRequest(
		AbstractSLORequest sloRequest,
		String requestDestination,
		boolean signRequest)
	throws SAML2Exception, SAML2ConfigurationException, IdPSessionMgmtException,
		   IdPIdentityStoreException {
		// This overload defaults to no user name and an unsigned incoming request for auditing.
		return createLogoutRequest( sloRequest, requestDestination, signRequest, null, false );
	}

	/**
	 * Creates a logout request containing the subject's NameID for the SP.
	 *  Sets all SP sessions as being "in termination".
	 *
	 * @throws SAML2Exception
	 * @throws SAML2ConfigurationException
	 * @throws IdPSessionMgmtException
	 * @throws IdPIdentityStoreException
	 */
	protected SAML2LogoutRequest createLogoutRequest(
		AbstractSLORequest sloRequest,
		String requestDestination,
		boolean signRequest,
		String userName)
	throws SAML2Exception, SAML2ConfigurationException, IdPSessionMgmtException,
		   IdPIdentityStoreException {
		return createLogoutRequest( sloRequest, requestDestination, signRequest, userName, false );
	}

	/**
	 * Creates a logout request containing the subject's NameID for the SP.
	 *  Sets all SP sessions as being "in termination".
	 *
	 * @param signedOnBindingLevel Whether the request received is signed or not. Necessary for auditing.
	 *
	 * @throws SAML2Exception
	 * @throws SAML2ConfigurationException
	 * @throws IdPSessionMgmtException
	 * @throws IdPIdentityStoreException
	 */
	protected SAML2LogoutRequest createLogoutRequest(
		AbstractSLORequest sloRequest,
		String requestDestination,
		boolean signRequest,
		String userName,
		boolean signedOnBindingLevel)
	throws SAML2Exception, SAML2ConfigurationException, IdPSessionMgmtException,
		   IdPIdentityStoreException {
		SAML2TrustedSP spConfig   = sloRequest.getSPConfig();

		if( LOC.beInfo() ){
			LOC.infoT( "Trusted Service Provider configuration: {0}", new Object[] { spConfig } );
		}

		Collection<IMutableSPSession> spSessions = this.getMutableSPSessions( sloRequest );
		AuditData auditData = new AuditData();

		Date                        requestNotOnOrAfter = null;
		List<String>                sessionIndexes      = new ArrayList<String>( spSessions.size() );
		Iterator<IMutableSPSession> spSessionIterator   = spSessions.iterator();

		while( spSessionIterator.hasNext() ){
			IMutableSPSession spSession = spSessionIterator.next();

			// The request's NotOnOrAfter is the latest expiry among the related IdP sessions. For
			// example, with expiries 10:00 and 10:30 it becomes 10:30. If any expiry is null, the
			// after() call throws.
			Date spSessionExpiry = spSession.getRelatedIdPSession().getNotOnOrAfter();

			if( requestNotOnOrAfter == null || spSessionExpiry.after( requestNotOnOrAfter ) ){
				requestNotOnOrAfter = spSessionExpiry;
			}

			sessionIndexes.add( spSession.getSessionIndex() );
			// The status is changed on the mutable SP session without a commit here. It only
			// persists if the owning IdP session is committed later.
			spSession.setStatus( SessionStatus.SESSION_STATUS_IN_TERMINATION );
		}

		if( LOC.beDebug() ){
			LOC.debugT(
				"Creating logout request:\n"
				+"SP SessionIndexes: {0}\n"
				+"Service provider: {1}\n"
				+"Request destination: {2}\n"
				+"Logout reason: {3}\n"
				+"Sign the request? {4}",
				new Object[] {
					sessionIndexes, sloRequest.getSPName(), requestDestination, this._logoutReason, signRequest
				}
			);
		}

		// Use the subject name ID of the first related SP session.

		SAML2NameID subjectNameIDForSP = spSessions.iterator().next().getSubjectNameID();
		auditData.setNameID( subjectNameIDForSP );

		if( LOC.beDebug() ){
			LOC.debugT(
				"Mapped subject {0} to SP specific handle {1}.", new Object[] { _subjectID, subjectNameIDForSP }
			);
		}

		SAML2LogoutRequest    logoutRequest;

		// When encryption is configured, only the NameID is encrypted, using the SP's public key.
		// The audit record keeps the plain NameID.
		if( spConfig.isToEncryptSingleLogoutSubject() ){
			SAML2EncryptedNameID encryptedNameID = subjectNameIDForSP.encrypt(
				spConfig.getPublicKeyForEncryption(),
				spConfig.getEncryptionAlgorithm().getName()
			);
			logoutRequest = _protocolFactory.createLogoutRequest(
				sloRequest.getID(), new Date(), encryptedNameID
			);
			auditData.setSAML2NameIDEncrypted( true );
		} else {
			logoutRequest = _protocolFactory.createLogoutRequest(
				sloRequest.getID(), new Date(), subjectNameIDForSP
			);
		}

		SAML2LocalIdP idp = this._config.getLocalProvidersConfiguration().getLocalIdP();
		SAML2NameID idpNameID = _dataFactory.createSAML2NameID( idp.getName() );

		logoutRequest.setSessionIndex( sessionIndexes );
		logoutRequest.setDestination( requestDestination );
		logoutRequest.setReason( this._logoutReason );
		logoutRequest.setConsent( "urn:oasis:names:tc:SAML:2.0:consent:unspecified" );
		logoutRequest.setIssuer( idpNameID );
		logoutRequest.setNotOnOrAfter( requestNotOnOrAfter );

		if( signRequest ){
			// The digest algorithm is set before sign() so that the signature uses the SP's
			// configured digest.
			logoutRequest.setDigestAlgorithm( spConfig.getDigestAlgorithm().toString() );

			if( idp.isToIncludeCertInSignature() ){
				logoutRequest.sign( idp.getPrivateKeyForSignature(), idp.getCertificateForSignature() );
			} else {
				logoutRequest.sign( idp.getPrivateKeyForSignature() );
			}
		}

		auditData.setSignedOnBindingLevel( signedOnBindingLevel );
		auditData.setSigned( signRequest );
		auditData.setLogoutRequest( logoutRequest );

		CommonSAML2Utils.getAuthenticationCategory().logT(
			Severity.INFO, LOC, "{0}", new Object[]{CommonSAML2Utils
				.getIssuedLogoutRequestAuditString( auditData, userName )} );
		return logoutRequest;
	}

	/**
	 * Depending on the result of a logout request, updates the logout request status and the related SP sessions.
	 *
	 * @param logoutResponse
	 *            The SAML 2.0 logout response to the logout request. Can be <code>null</code> when <code>responseIsValid==false</code>.
	 * @param responseIsValid
	 *            Specifies if the logout response received is valid or not. If the logout response is invalid, signalize it with
	 *            this parameter, instead of passing an invalid logout response.
	 */
	protected void applyResultOfLogoutRequest(
		AbstractSLORequest sloRequest,
		SAML2LogoutResponse logoutResponse,
		boolean responseIsValid
	){
		SLORequestStatus	newSLORequestStatus;
		SessionStatus		newSPSessionStatus;

		if( responseIsValid ){
			String expectedIssuerName = sloRequest.getSPName();
			String actualIssuerName   = logoutResponse.getIssuer().getName();

			// Check if the issuer name in the logout response is equal to the issuer name of the Service Provider to which the logout request was sent.
			if( !expectedIssuerName.equals( actualIssuerName ) ){
				if( LOC.beDebug() ){
					LOC.debugT(
						IdPResourceAccessor.getTraceMessage( "ASJ.saml20_idp.000017" ),
						new Object[] { expectedIssuerName, actualIssuerName }
					);
				}

				// Don't update the status of the SLO request and the SP session
				return;
			}

			String expectedInResponseTo = sloRequest.getID();
			String actualInResponseTo   = logoutResponse.getInResponseTo();

			// Check if the InResponseTo attribute in the logout response is equal to the ID of the corresponding logout request.
			if( !expectedInResponseTo.equals( actualInResponseTo ) ){
				if( LOC.beDebug() ){
					LOC.debugT(
						IdPResourceAccessor.getTraceMessage( "exc.gen.response_with_unexpected_inresponseto" ),
						new Object[] {
							actualInResponseTo, actualIssuerName, expectedInResponseTo
						}
					);
				}

				// Don't update the status of the SLO request and the SP session
				return;
			}

			// Only a top-level Success counts as terminated. Any other top-level code, whatever
			// its second-level code, is treated as a failed termination.
			if( "urn:oasis:names:tc:SAML:2.0:status:Success".equals( logoutResponse.getTopLevelStatusCode() ) ){
				if( LOC.beDebug() ){
					LOC.debugT( "Logout response status: SP session has been terminated." );
				}

				newSLORequestStatus = SLORequestStatus.SUCCEEDED;
				newSPSessionStatus  = SessionStatus.SESSION_STATUS_TERMINATED;
			} else {
				if( LOC.beDebug() ){
					LOC.debugT( "Logout response status: SP session termination has failed." );
				}

				newSLORequestStatus = SLORequestStatus.FAILED;
				newSPSessionStatus  = SessionStatus.SESSION_STATUS_TERMINATION_FAILED;
			}
		} else {
			if( LOC.beDebug() ){
				LOC.debugT(
					"Logout response is invalid. Considering SP session termination "+
					"as failed."
				);
			}

			newSLORequestStatus = SLORequestStatus.FAILED;
			newSPSessionStatus  = SessionStatus.SESSION_STATUS_TERMINATION_FAILED;
		}

		sloRequest.setStatus( newSLORequestStatus );

		Collection<IMutableSPSession> spSessions;

		// If the sessions cannot be loaded, the request status above has still been set. Only the
		// SP session statuses are left unchanged.
		try{
			spSessions = this.getMutableSPSessions( sloRequest );
		} catch( IdPSessionMgmtException sessionMgmtException ){
		  if (LOC.beDebug()) {
			LOC.traceThrowableT( Severity.DEBUG, "Failed to get mutable SP sessions for logout request {0}. Cannot update the SP sessions' status.", new Object[] { sloRequest.getID() }, sessionMgmtException );
		  }
			spSessions = null;
		}

		if( spSessions != null ){
			Iterator<IMutableSPSession> spSessionIterator = spSessions.iterator();

			while( spSessionIterator.hasNext() ){
				IMutableSPSession spSession = spSessionIterator.next();

				spSession.setStatus( newSPSessionStatus );
			}
		}
	}

	/**
	 * Logs the results of all session terminations (with further details in case of failure).
	 */
	protected void traceResultsOfSPSessionTerminations(){
		if( LOC.beInfo() ){
			List<String> succeededSPs = this.getResultSPsWithSucceededLogout();
			List<String> failedSPs    = this.getResultSPsWithFailedLogout();
			// This sorts the list returned by the subclass in place, so that list must be
			// modifiable.
			Collections.sort( succeededSPs );

			// Only a null list selects the "completed" message. An empty but non-null list of
			// failed SPs still produces the "completed with errors" message.
			if( failedSPs == null ){
				LOC.infoT(
					IdPResourceAccessor.getTraceMessage( "trc.slo.general.completed" ),
					new Object[] { _subjectID, succeededSPs }
				);
			} else {
				Collections.sort( failedSPs );

				LOC.infoT(
					IdPResourceAccessor.getTraceMessage( "trc.slo.general.completed_w_errors" ),
					new Object[] { _subjectID, succeededSPs, failedSPs }
				);
			}
		}
	}

	/**
	 * Terminates all local IdP sessions of this logout process and records
	 * whether all of them could be terminated.
	 */
	protected void destroyLocalSessions(
		HttpServletRequest httpRequest,
		HttpServletResponse httpResponse
	){
		Collection<String> sessionIDs = this.getSessionIDs();

		if( LOC.beInfo() ){
			LOC.infoT( IdPResourceAccessor.getTraceMessage( "trc.slo.general.term_local_sessions" ), new Object[] {
					sessionIDs, _subjectID } );
		}

		// The flag starts as true and is cleared by any single failed termination. An empty
		// session list therefore counts as all terminated.
		_allLocalSessionsTerminated = true;

		// Make sure to terminate all involved IdP sessions.

		Iterator<String> sessionIDIterator = sessionIDs.iterator();

		while( sessionIDIterator.hasNext() ){
			String session = sessionIDIterator.next();

			try{
				_sessionMgmt.terminateSession( _config, session, destroyClientContext(),
						httpRequest, httpResponse );
			} catch( IdPSessionMgmtException sessionMgmtException ){
				if( LOC.beDebug() ){
					LOC.traceThrowableT( Severity.DEBUG, "Termination of local IdP session \"{0}\" failed.", new Object[] { session }, sessionMgmtException );
				}

				_allLocalSessionsTerminated = false;
			}
		}
	}

	/**
	 * Create SAML 2.0 logout response.
	 *
	 * @param responseDestination The destination of the logout response.
	 * @param signResponse        Whether to sign the logout response or not.
	 * @param initialRequestIssuerConfig Trusted SP configuration that initiated the current single logout flow (can be <code>null</code>)
	 * @return The SAML 2.0 logout response.
	 */
	protected SAML2LogoutResponse createLogoutResponse(String responseDestination, boolean signResponse, SAML2TrustedSP initialRequestIssuerConfig)
	throws SAML2Exception, SAML2ConfigurationException {
		if (LOC.beDebug()) {
			LOC.debugT("Creating logout response:\n"
				+ "ID of corresponding logout request: {0}\n"
				+ "Response destination: {1}\n"
				+ "Have the local sessions been terminated? {2}\n"
				+ "Did any logout request fail?: {3}\n"
				+ "Sign the response? {4}", new Object[] { _initialRequestID,
				responseDestination, _allLocalSessionsTerminated,
				hasAnyLogoutRequestFailed(), signResponse });
		}

		String topLevelStatusCode;
		String secondLevelStatusCode = null;

		// Success is reported only when every local session was terminated. PartialLogout is added
		// when planning hit an error or any SP request failed. Otherwise the status is Responder
		// with no second-level code.
		if (_allLocalSessionsTerminated) {
			topLevelStatusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";

			if (_partialLogoutBecauseOfErrorWhilePlanning
					|| hasAnyLogoutRequestFailed()) {
				secondLevelStatusCode = "urn:oasis:names:tc:SAML:2.0:status:PartialLogout";
			}
		} else {
			topLevelStatusCode = "urn:oasis:names:tc:SAML:2.0:status:Responder";
		}

		if (LOC.beDebug()) {
			LOC.debugT("Setting overall status to {0}", new Object[] {
					topLevelStatusCode });
		}

		SAML2LocalIdP idp = this._config.getLocalProvidersConfiguration().getLocalIdP();

		SAML2LogoutResponse logoutResponse = _protocolFactory.createLogoutResponse(
			IDGenerator.generateSLOResponseID(), topLevelStatusCode, new Date()
		);
		logoutResponse.setSecondLevelStatusCode( secondLevelStatusCode );
		logoutResponse.setDestination( responseDestination );
		logoutResponse.setConsent( "urn:oasis:names:tc:SAML:2.0:consent:unspecified" );
		logoutResponse.setInResponseTo( this._initialRequestID );

		SAML2NameID idpNameID = _dataFactory.createSAML2NameID( idp.getName() );
		logoutResponse.setIssuer( idpNameID );

		if( signResponse ){
			// Without the initiating SP's configuration, no digest algorithm is set, and signing
			// uses whatever default the response object has.
			if( initialRequestIssuerConfig != null ){
				logoutResponse.setDigestAlgorithm( initialRequestIssuerConfig.getDigestAlgorithm().toString() );
			}

			if( idp.isToIncludeCertInSignature() ){
				logoutResponse.sign( idp.getPrivateKeyForSignature(), idp.getCertificateForSignature() );
			} else {
				logoutResponse.sign( idp.getPrivateKeyForSignature() );
			}
		}

		return logoutResponse;
	}

	/**
	 * Checks if all passed IdP sessions contain the same subject and returns this subject.
	 *
	 * @throws IdPErrorResponseException if any two of the passed IdP sessions have different subjects.
	 */
	protected static String getUniqueSubjectID(Collection<IMutableIdPSession> sessions)
	throws IdPErrorResponseException {
		String subjectID = null;

		Iterator<IMutableIdPSession> sessionIterator = sessions.iterator();

		while (sessionIterator.hasNext()) {
			IIdPSession session = sessionIterator.next();

			// The first session's subject is the reference value. An empty collection returns
			// null, and a null subject in the first session makes the next equals() call throw.
			if (subjectID == null) {
				subjectID = session.getSubjectID();
			} else {
				// Sessions of different subjects must not be logged out together, so a mismatch
				// rejects the whole request.
				if (subjectID.equals(session.getSubjectID()) == false) {
					throw new IdPErrorResponseExceptionImpl(
						LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "exc.slo.sessions_with_different_subjects",
						new Object[] {
							subjectID, session.getSubjectID()
						}
					);
				}
			}
		}

		return subjectID;
	}

	/**
	 * Simple conversion from a collection of sessions to a collection of mutable sessions.
	 */
	protected static Collection<IMutableIdPSession> getMutableSessions(
		Collection<IIdPSession> sessions
	) {
		Collection<IMutableIdPSession> mutableSessions = new ArrayList<IMutableIdPSession>( sessions.size() );
		Iterator<IIdPSession> sessionIterator = sessions.iterator();

		while( sessionIterator.hasNext() ){
			IIdPSession session = sessionIterator.next();

			mutableSessions.add( session.getMutableInstance() );
		}

		return mutableSessions;
	}

	/**
	 * This method must return the IdP sessions to be included in the execution plan.
	 */
	protected abstract Collection<IMutableIdPSession> getSessionsForCreationOfExecutionPlan();

	/**
	 * This method must return all IdP session IDs.
	 */
	protected abstract Collection<String> getSessionIDs();

	/**
	 * This method specifies whether the client context is destroyed when local IdP sessions are terminated.
	 */
	protected abstract boolean destroyClientContext();

	/**
	 * Adds an SLO request for the given SP and IdP sessions; returns <code>false</code> if no request could be added.
	 */
	protected abstract boolean addSLORequest(
		SAML2TrustedSP spConfig,
		Collection<String> referencedSessionIDs);

	/**
	 * This must return the mutable IdP session for the ID. Status changes made on it are kept only
	 * through its commit().
	 */
	protected abstract IMutableIdPSession getMutableSession( String sessionID )
	throws IdPSessionMgmtException;

	/**
	 * This method must be implemented to return a list of all service providers having successfully logged out.
	 */
	protected abstract List<String> getResultSPsWithSucceededLogout();

	/**
	 * This method must be implemented to return a list of all service providers having unsuccessfully logged out.
	 */
	protected abstract List<String> getResultSPsWithFailedLogout();

	/**
	 * This method must be implemented to return a boolean indicating whether any logout request was unsuccessful or not.
	 */
	protected abstract boolean hasAnyLogoutRequestFailed();


	/**
	 * Returns the mutable SP sessions of the request's SP in all IdP sessions referenced by the passed SLO request.
	 *
	 * @throws IdPSessionMgmtException if a session cannot be retrieved.
	 */
	private Collection<IMutableSPSession> getMutableSPSessions( AbstractSLORequest sloRequest )
	throws IdPSessionMgmtException {
		Collection<String>              relatedSessionsIDs  = sloRequest.getIDsOfRelatedSessions();
		Collection<IMutableSPSession>   spSessions          = new ArrayList<IMutableSPSession>( relatedSessionsIDs.size() );
		Iterator<String>                sessionIDIterator   = relatedSessionsIDs.iterator();

		while( sessionIDIterator.hasNext() ){
			String                  sessionID       = sessionIDIterator.next();
			IMutableIdPSession      mutableSession  = this.getMutableSession( sessionID );

			// This gets the request's SP session from each referenced IdP session. An IdP session
			// without that SP may add null, which later setStatus calls would not handle.
			spSessions.add( mutableSession.getMutableSPSession( sloRequest.getSPName() ) );
		}

		return spSessions;
	}
}
