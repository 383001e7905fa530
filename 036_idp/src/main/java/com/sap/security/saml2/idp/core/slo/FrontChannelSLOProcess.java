package com.sap.security.saml2.idp.core.slo;

import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.artifact.IArtifactService;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.core.endpoints.EndPointUtil;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the abstract base class for both IdP-initiated and SP-initiated front
 * channel Single Logout processes.
 */
public abstract class FrontChannelSLOProcess extends AbstractSLOProcess {
  /**
   * This is used to express that there was no relay state in an incoming
   * request and consequently, it shall not be included in any outgoing
   * message.
   */
  private final static String NO_RELAY_STATE = "";

  private static final Location LOC = Location.getLocation(FrontChannelSLOProcess.class);

  protected IArtifactService _artifactService;

  /**
   * Handler for persisting the process to the database for the case that the
   * user interacts with external SAML applications through the front channel
   * and needs to be redirected from that external application back to this
   * IdP after logging out.
   */
  private SLOPersistence _persistence;

  /**
   * Whether this process exists in the database yet (false means that it is
   * not inserted to it yet, otherwise that it exists in it after being
   * inserted there and therefore can only be updated).
   */
  private boolean _existsInDB;

  /**
   * The ID of the current logout process.
   */
  private String _id;

  /**
   * The IDs of the sessions of the subject of this logout process.
   */
  private List<String> _sessionIDs;

  /**
   * The mutable sessions corresponding to <code>_sessionIDs</code>, keyed by
   * session ID. If the process was not given session objects, the map is
   * created and filled on demand by {@link #getMutableSession(String)}.
   */
  private Map<String, IMutableIdPSession> _sessionIDToSessionMap;

  /**
   * The ID (typically an URL) where to redirect the user agent back to once
   * the logout has finished. Just like the relay state parameter, it is
   * generally optional and therefore may also be <code>null</code>.
   */
  protected String _initialRelayStateOrRedirectURL;

  /**
   * A collection of all requests to be sent over the front channel.
   */
  private Collection<FrontChannelSLORequest> _allFrontChannelSLORequests;

  /**
   * The front channel logout requests that have already been sent to SPs but
   * for which we have not received a matching logout response yet. The key of
   * the map is the logout request ID, which is referenced by the
   * InResponseTo field of the matching logout response.
   */
  private Map<String, FrontChannelSLORequest> _sentFrontChannelSLORequestIDToInstanceMap;

  /**
   * All service providers with which back channel communication shall take
   * place during logout. They are processed right upon
   * {@link #start(HttpServletRequest, HttpServletResponse)}.
   */
  private Collection<BackChannelSLORequest> _allBackChannelSLORequests;

  /**
   * This field is set to <code>true</code> when the processing results have
   * already been collected and consolidated in the corresponding lists by
   * method {@link #ensureResultsHaveBeenPrepared()}.
   */
  private boolean _resultsHaveBeenPrepared;

  /**
   * All service providers with which logout was successful.
   */
  private List<String> _spsWithSucceededLogout;

  /**
   * All service providers with which logout failed.
   */
  private List<String> _spsWithFailedLogout;

  /**
   * The list of new logout requests to be sent. A logout request is removed
   * from this list right before it is sent.
   */
  private List<FrontChannelSLORequest> _newFrontChannelSLORequests;

  /**
   * Instantiates a Single Logout process for at least one service provider
   * over front channel.
   * 
   * @param idpService
   *          The IdP service. It is not allowed to be <code>null</code>.
   * @param config
   *          The configuration that is valid within the servlet container
   *          context where the logout request was received. It is not
   *          allowed to be <code>null</code>.
   */
  protected FrontChannelSLOProcess(IIdPService idpService, SAML2Config config) {
    super(idpService, config);
  }

  /**
   * Initializes the process with the given data. Sessions and front channel
   * requests are either taken over from a newly created process or from the
   * persistence.
   */
  protected void init(IIdPService idpService, SLOPersistence persistence, boolean existsInDB, String id, String subjectID,
      String initialRequestIssuer, String initialRequestID, String logoutReason, Collection<IMutableIdPSession> sessions,
      List<String> sessionIDs, Collection<FrontChannelSLORequest> frontChannelSLORequests, String initialRelayStateOrRedirectURL,
      boolean partialLogoutBecauseOfErrorWhilePlanning) {
    _persistence = persistence;
    _artifactService = idpService.getArtifactService();
    super.init(subjectID, logoutReason, initialRequestIssuer, initialRequestID, partialLogoutBecauseOfErrorWhilePlanning);
    _existsInDB = existsInDB;
    _id = id;
    _initialRelayStateOrRedirectURL = initialRelayStateOrRedirectURL;

    if (sessions != null) {
      // When session objects are given, the map and the ID list are built together in iteration
      // order, so every ID in _sessionIDs has a cached session from the start.
      _sessionIDToSessionMap = new HashMap<String, IMutableIdPSession>(sessions.size());
      _sessionIDs = new ArrayList<String>(sessions.size());
      for (IMutableIdPSession session : sessions) {
        _sessionIDToSessionMap.put(session.getID(), session);
        _sessionIDs.add(session.getID());
      }
    }
    else {
      // Without session objects, only the IDs are known. Sessions are then loaded lazily by
      // getMutableSession, and getSessionsForCreationOfExecutionPlan must not be used before that
      // map exists.
      _sessionIDToSessionMap = null;
      _sessionIDs = sessionIDs;
    }

    if (frontChannelSLORequests != null) {
      int numberOfRequests = frontChannelSLORequests.size();
      // A persisted process is split by status: INITIAL requests are queued to be sent again, and
      // SENT requests are indexed by ID so that the arriving response can be matched. Requests in
      // any other status appear only in the list of all requests, which feeds the results.
      _allFrontChannelSLORequests = new ArrayList<FrontChannelSLORequest>(numberOfRequests);
      _newFrontChannelSLORequests = new ArrayList<FrontChannelSLORequest>(numberOfRequests);
      _sentFrontChannelSLORequestIDToInstanceMap = new HashMap<String, FrontChannelSLORequest>(numberOfRequests);
      SLORequestStatus status;
      for (FrontChannelSLORequest sloRequest : frontChannelSLORequests) {
        _allFrontChannelSLORequests.add(sloRequest);
        status = sloRequest.getStatus();
        if (status == SLORequestStatus.INITIAL) {
          _newFrontChannelSLORequests.add(sloRequest);
        }
        else if (status == SLORequestStatus.SENT) {
          _sentFrontChannelSLORequestIDToInstanceMap.put(sloRequest.getID(), sloRequest);
        }
      }
    }
    else {
      _allFrontChannelSLORequests = null;
      _newFrontChannelSLORequests = null;
      _sentFrontChannelSLORequestIDToInstanceMap = null;
    }

    if (LOC.beDebug()) {
      if (initialRequestIssuer != null) {
        LOC.debugT("Instantiated SP initiated front channel Single Logout process:\nSubject: {0}\nSessions: {1}\nRequesting service provider: {2}\nInitiating logout request ID: {3}\nLogout reason: {4}",
          new Object[] {subjectID, getSessionIDs(), initialRequestIssuer, initialRequestID, logoutReason});
      }
      else {
        LOC.debugT("Instantiated IdP initiated front channel Single Logout process:\nSubject: {0}\nSessions: {1}\nLogout reason: {2}",
          new Object[] {subjectID, getSessionIDs(), _logoutReason});
      }
    }
  }

  /**
   * Returns the ID that identifies the current logout process.
   * 
   * @return the ID of the logout process.
   */
  public String getID() {
    return _id;
  }

  /**
   * Shall be called when a logout process shall be started. Creates the
   * execution plan, processes all back channel requests and sends the first
   * front channel request, if any.
   * 
   * @param httpRequest
   *          The incoming HTTP request.
   * @param httpResponse
   *          The servlet response of the current request.
   * @return <code>true</code>: if the logout process has finished.
   *         <code>false</code>: if a logout request has been sent to an
   *         external SAML party using the browser as message carrier.
   * @throws IdPErrorResponseException
   */
  public boolean start(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IdPErrorResponseException {
    // The execution plan fills the front and back channel request lists through addSLORequest, so
    // it must run before either queue is processed.
    createExecutionPlan();

    // Back channel SPs are processed right away, before the first front channel request is sent.
    if (_allBackChannelSLORequests!=null && !_allBackChannelSLORequests.isEmpty()) {
      processBackChannelQueue(_allBackChannelSLORequests);
    }
    // If no front channel request exists, this returns true right away, and the process counts as
    // finished after the back channel round alone.
    return sendNextFrontChannelRequest(httpRequest, httpResponse);
  }

  /**
   * Informs the process' instance about receipt of a logout response.
   * 
   * @param currentSession
   *          The currently valid session identified by the corresponding
   *          logout response.
   * @param logoutResponse
   *          The logout response that has arrived.
   */
  public void evaluateResponse(IIdPSession currentSession, SAML2LogoutResponse logoutResponse) {
    // The request is removed from the sent map, so a second response carrying the same
    // InResponseTo is treated as unknown and only traced.
    FrontChannelSLORequest sloRequest = popSentFrontChannelSLORequest(logoutResponse.getInResponseTo());
    if (sloRequest != null) {
      applyResultOfLogoutRequest(sloRequest, logoutResponse, true);
    }
    else if (LOC.beDebug()) {
      LOC.debugT("Received an SAML2 logout response from SP {0} in session {1} of subject {2}, but the referenced logout response {3} (InResponseTo) is unknown. Cannot evaluate the status of the logout response.",
        new Object[] {logoutResponse.getIssuer().getName(), currentSession.getID(), currentSession.getSubjectID(),
            logoutResponse.getInResponseTo()});
    }
  }

  /**
   * Continues the processing by sending the next front channel logout
   * request, if any.
   * 
   * @param httpRequest
   *          The incoming HTTP request.
   * @param httpResponse
   *          The outgoing HTTP response for sending outgoing messages.
   * @return <code>true</code>: if the logout process has finished.<br>
   *         false: if the logout process involves communication with
   *         external SAML parties using the browser as message carrier.
   */
  public boolean continueProcessing(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
    return sendNextFrontChannelRequest(httpRequest, httpResponse);
  }

  /**
   * Adds a logout request that needs to be sent to the specified service
   * provider to the list of <em>all</em> requests, if the service provider
   * has a default single logout end point.
   * 
   * @param sp
   *          The service provider to which a single logout request needs to
   *          be sent.
   * @param sessionIDs
   *          The IDs of the sessions related to that service provider.
   * @return <code>true</code>: if the service provider has a default single
   *         logout end point.<br>
   *         <code>false</code>: if it does not and therefore, there is no
   *         way to notify the service provider about the need to logout
   */
  @Override
  protected boolean addSLORequest(SAML2TrustedSP sp, Collection<String> sessionIDs) {
    SAML2Endpoint endPoint = sp.getDefaultSingleLogoutEndpoint();
    if (endPoint != null) {
      // Front channel bindings travel through the browser and are queued for sequential sending.
      // All other bindings are collected for the back channel round in start.
      if (endPoint.getBinding().usesFrontChannel()) {
        if (LOC.beDebug()) {
          LOC.debugT("SP {0} will be notified with binding {1}.", new Object[] {sp.getName(), endPoint.getBinding()});
        }

        // Ensure that the list of all requests and the list of new requests exist.
        FrontChannelSLORequest sloRequest = new FrontChannelSLORequest(sp, endPoint, sessionIDs);
        if (_allFrontChannelSLORequests == null) {
          _allFrontChannelSLORequests = new ArrayList<FrontChannelSLORequest>();
        }
        _allFrontChannelSLORequests.add(sloRequest);
        if (_newFrontChannelSLORequests == null) {
          _newFrontChannelSLORequests = new ArrayList<FrontChannelSLORequest>();
        }
        _newFrontChannelSLORequests.add(sloRequest);
      }
      else {
        if (LOC.beDebug()) {
          LOC.debugT("Adding SP {0} to the queue of SPs that will be contacted over back-channel.", new Object[] {sp.getName()});
        }
        if (_allBackChannelSLORequests == null) {
          _allBackChannelSLORequests = new ArrayList<BackChannelSLORequest>();
        }
        _allBackChannelSLORequests.add(new BackChannelSLORequest(sp, endPoint, sessionIDs));
      }
      return true;
    }

    if (LOC.beDebug()) {
      LOC.debugT("There is no default single logout end point for service provider {0}. Cannot send a logout request to it.", new Object[] {sp
          .getName()});
    }
    return false;
  }

  /**
   * @return The names of all service providers for which logout has
   *         succeeded. This method is generally only allowed to be invoked
   *         after processing has finished, i.e. only if
   *         {@link #continueProcessing(HttpServletRequest, HttpServletResponse)}
   *         or {@link #start(HttpServletRequest, HttpServletResponse)}
   *         returns <code>true</code>.
   */
  @Override
  protected List<String> getResultSPsWithSucceededLogout() {
    ensureResultsHaveBeenPrepared();
    return _spsWithSucceededLogout;
  }

  /**
   * @return The names of all service providers for which logout has failed.
   *         This method is generally only allowed to be invoked after
   *         processing has finished, i.e. only if
   *         {@link #continueProcessing(HttpServletRequest, HttpServletResponse)}
   *         or {@link #start(HttpServletRequest, HttpServletResponse)}
   *         returns <code>true</code>.
   */
  @Override
  protected List<String> getResultSPsWithFailedLogout() {
    ensureResultsHaveBeenPrepared();
    return _spsWithFailedLogout;
  }

  public abstract boolean isSPInitiated();

  /**
   * @return <code>true</code>: if logout has failed with any service
   *         provider.<br>
   *         <code>false</code>: if logout has succeeded for all service
   *         providers that participated in this process.
   */
  @Override
  protected boolean hasAnyLogoutRequestFailed() {
    ensureResultsHaveBeenPrepared();
    return _spsWithFailedLogout != null && !_spsWithFailedLogout.isEmpty();
  }

  /**
   * Returns the sessions of the subject of the current logout process as
   * they are currently available in memory. This is required for
   * {@link AbstractSLOProcess#createExecutionPlan()}.
   * 
   * @return The sessions held in memory.
   */
  @Override
  protected Collection<IMutableIdPSession> getSessionsForCreationOfExecutionPlan() {
    // This throws NullPointerException if the process was initialized with session IDs only and
    // getMutableSession has not been called yet.
    return _sessionIDToSessionMap.values();
  }

  /**
   * @return The IDs of all sessions.
   */
  @Override
  protected Collection<String> getSessionIDs() {
    return _sessionIDs;
  }

  /**
   * Returns the given session, reading it from the session management and
   * caching it if it is not in memory yet.
   * 
   * @param sessionID
   *          ID of the requested session.
   * @return The mutable session, or <code>null</code> if it does not exist.
   * @throws IdPSessionMgmtException
   */
  @Override
  protected IMutableIdPSession getMutableSession(String sessionID) throws IdPSessionMgmtException {
    if (_sessionIDToSessionMap == null) {
      // The map is sized to the number of known session IDs, because it caches at most one session
      // per ID.
      _sessionIDToSessionMap = new HashMap<String, IMutableIdPSession>(_sessionIDs.size());
    }

    // Return the cached session if present.
    IMutableIdPSession mutableSession = _sessionIDToSessionMap.get(sessionID);
    if (mutableSession != null) {
      return mutableSession;
    }

    // Otherwise, load it from the session management and cache it.
    IIdPSession session = _sessionMgmt.getSession(_config, sessionID);
    if (session != null) {
      mutableSession = session.getMutableInstance();
      _sessionIDToSessionMap.put(sessionID, mutableSession);
      return mutableSession;
    }

    return null;
  }

  /**
   * Sends the next new front channel logout request. Requests that cannot be
   * sent are recorded as failed and the next one is tried, until one has
   * been sent or no new request is left. After a request has been sent, the
   * process is persisted so that it can be continued when the response
   * arrives.
   * 
   * @param httpRequest
   *          The incoming HTTP request.
   * @param httpResponse
   *          The outgoing HTTP response where the redirect to a next SP can
   *          possibly be written to.
   * @return <code>true</code>: if the logout process has finished.<br>
   *         <code>false</code>: if a logout request has been sent to an
   *         external SAML party using the browser as message carrier.
   */
  private boolean sendNextFrontChannelRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
    SAML2LocalIdP idp = _config.getLocalProvidersConfiguration().getLocalIdP();
    boolean logoutRequestSent = false;
    FrontChannelSLORequest nextLogoutRequest;
    // The loop ends after the first request that is actually sent, since the browser can carry
    // only one message per response. Requests that cannot be sent are marked failed and the loop
    // moves on, so a failing SP does not stop logout at the remaining ones.
    while (!logoutRequestSent && ((nextLogoutRequest = popNewFrontChannelSLORequest()) != null)) {
      SAML2Endpoint endPoint = nextLogoutRequest.getSelectedEndPoint();

      Exception exception = null;

      // Mainly, behavior is based on the endPoint and its binding and not
      // on the service provider object. The service provider is only needed
      // for the signature settings and the digest algorithm.
      try {
        SAML2Binding responseBinding = endPoint.getBinding();
        HTTPDestination destination = endPoint.getDestination();
        // A configured HTTP destination takes precedence over the plain endpoint location.
        String destinationURL = (destination != null ? destination.getUrl() : endPoint.getLocation());
        if (LOC.beDebug()) {
          LOC.debugT("Sending next logout request to SP {0} using {1} binding to URL {2}.", new Object[] {nextLogoutRequest.getSPName(),
              responseBinding.getName(), destinationURL});
        }
        SignatureOption signatureOption = nextLogoutRequest.getSPConfig().isToSignSingleLogoutMessages();
        // Whether signing applies depends on both the SP signature option and the binding. With
        // redirect, the same flag is passed on, and the payload is signed instead of the XML
        // message.
        boolean signRequestOrPayload = EndPointUtil.shouldSAML2MessageOrPayloadBeSigned(signatureOption, responseBinding);
        String userName = null;
        if (httpRequest.getUserPrincipal() != null) {
          userName = httpRequest.getUserPrincipal().getName();
        }
        SAML2LogoutRequest logoutRequest;
        if (SAML2Binding.HTTP_POST_BINDING.equals(responseBinding)) {
          logoutRequest = createLogoutRequest(nextLogoutRequest, destinationURL, signRequestOrPayload, userName);
          HTTPPostBinding.sendSAML2Request(httpRequest, httpResponse, logoutRequest, NO_RELAY_STATE);
        }
        else if (SAML2Binding.HTTP_REDIRECT_BINDING.equals(responseBinding)) {
          logoutRequest = createLogoutRequest(nextLogoutRequest, destinationURL, false, userName, signRequestOrPayload);

          // With the redirect binding, the payload is signed instead of the message itself.
          RedirectPayloadDeflate payload = _dataFactory.createRedirectPayloadDeflate(logoutRequest, NO_RELAY_STATE);
          if (signRequestOrPayload) {
            payload.setDigestAlgorithm(nextLogoutRequest.getSPConfig().getDigestAlgorithm().toString());
            payload.sign(idp.getPrivateKeyForSignature());
          }
          HTTPRedirectBindingDeflate.redirect(httpResponse, destinationURL, payload);
        }
        else if (SAML2Binding.HTTP_ARTIFACT_BINDING.equals(responseBinding)) {
          logoutRequest = createLogoutRequest(nextLogoutRequest, destinationURL, signRequestOrPayload, userName);
          // With the artifact binding, only the artifact goes through the browser. The SP later
          // resolves the logout request through the artifact service.
          SAML2Artifact artifact = _artifactService.createArtifact(_config, nextLogoutRequest.getSPName(), logoutRequest);
          RedirectPayloadDeflate payload = _dataFactory.createRedirectPayloadDeflate(artifact, NO_RELAY_STATE);
          HTTPRedirectBindingDeflate.redirect(httpResponse, destinationURL, payload);
        }
        else {
          // A null request is the signal for "not sent", so an unsupported binding is recorded as
          // a failure below, just like an exception.
          logoutRequest = null;
          if (LOC.beDebug()) {
            LOC.debugT("The selected end point for SP {0} uses binding {1} which is currently not supported. Cannot send Logout Request to that SP. Continuing with the next SP, if available.",
                new Object[] {nextLogoutRequest.getSPName(), responseBinding.getName()});
          }
        }

        // A logout request is only set if it has been sent with a supported binding.
        if (logoutRequest != null) {
          nextLogoutRequest.setStatus(SLORequestStatus.SENT);
          logoutRequestSent = true;
          if (LOC.beInfo()) {
            LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.slo.general.send_request"), new Object[] {nextLogoutRequest.getSPName(),
                destinationURL, responseBinding.getName(), logoutRequest.getXMLRepresentation()});
          }
        }
      } // End of try block
      catch (SAML2Exception saml2exception) {
        exception = saml2exception;
      }
      catch (SAML2ConfigurationException saml2ConfigException) {
        exception = saml2ConfigException;
      }
      catch (IdPBaseException idpException) {
        exception = idpException;
      }
      catch (IOException ioException) {
        exception = ioException;
      }

      if (exception != null && LOC.beDebug()) {
        LOC.traceThrowableT(Severity.DEBUG, "Failed to send Logout Request to SP {0}.", new Object[] {nextLogoutRequest.getSPName()},
          exception);
      }

      // Record the failure for a request that could not be sent.
      if (!logoutRequestSent) {
        // A request that was popped but not sent stays registered in the sent map, so a late
        // response would still match it.
        applyResultOfLogoutRequest(nextLogoutRequest, null, false);
      }
    }

    boolean processFinished;
    if (logoutRequestSent) {
      try {
        // The process waits for the response of an external SP and must therefore
        // be stored to the database in order to be continued later.
        persistProcessToDB();
        processFinished = false;
      }
      catch (SLOPersistenceException persistEx) {
        // The process cannot be continued later on, so it is treated as finished and
        // the local session is terminated at least.
        if (LOC.beDebug()) {
          LOC.traceThrowableT(Severity.DEBUG, "Failed to persist recent information about the current logout process for subject {0}. As it would not be possible to continue its processing when the next logout response arrives through the front channel, ignoring still active SP sessions and terminating the local session at least.",
            new Object[] {_subjectID}, persistEx);
        }
        // If persisting fails, the process returns true, so the caller finishes logout even though
        // an SP request is already on its way.
        processFinished = true;
      }

    }
    else {
      // No further request is left to be sent, so the processing has finished.
      processFinished = true;
    }
    return processFinished;
  }

  /**
   * Prepares all consolidated data about the logout results of this Single
   * Logout process only if it has not already been done (driven by an
   * internal flag). Consolidation means that the results of front channel
   * and back channel requests are combined in the lists of succeeded and
   * failed service providers.
   */
  private void ensureResultsHaveBeenPrepared() {
    // The results are computed only once, so requests whose status changes after the first call
    // are not reflected. Call this only after processing has finished.
    if (_resultsHaveBeenPrepared) {
      return;
    }
    if (LOC.beDebug()) {
      LOC.debugT("Collecting and consolidating all logout results...");
    }
    int numberOfRequests = 0;
    if (_allFrontChannelSLORequests != null) {
      numberOfRequests += _allFrontChannelSLORequests.size();
    }
    if (_allBackChannelSLORequests != null) {
      numberOfRequests += _allBackChannelSLORequests.size();
    }
    _spsWithSucceededLogout = new ArrayList<String>(numberOfRequests);
    // The failed list stays null when nothing failed. Callers must check for null, as
    // hasAnyLogoutRequestFailed does.
    _spsWithFailedLogout = null;

    if (_allFrontChannelSLORequests != null) {
      for (FrontChannelSLORequest sloRequest : _allFrontChannelSLORequests) {
        if (sloRequest.getStatus() == SLORequestStatus.SUCCEEDED) {
          _spsWithSucceededLogout.add(sloRequest.getSPName());
        }
        else {
          if (_spsWithFailedLogout == null) {
            _spsWithFailedLogout = new ArrayList<String>(1);
          }
          _spsWithFailedLogout.add(sloRequest.getSPName());
        }
      }
    }

    if (_allBackChannelSLORequests != null) {
      for (BackChannelSLORequest sloRequest : _allBackChannelSLORequests) {
        if (sloRequest.getStatus() == SLORequestStatus.SUCCEEDED) {
          _spsWithSucceededLogout.add(sloRequest.getSPName());
        }
        else {
          if (_spsWithFailedLogout == null) {
            _spsWithFailedLogout = new ArrayList<String>(1);
          }
          _spsWithFailedLogout.add(sloRequest.getSPName());
        }
      }
    }

    _resultsHaveBeenPrepared = true;
  }

  /**
   * Removes the next new front channel logout request from the list of new
   * requests and registers it in the map of sent requests.
   * 
   * @return <code>null</code>: if there is no further party for which the
   *         logout shall be propagated over front channel. Otherwise, the
   *         next request.
   */
  private FrontChannelSLORequest popNewFrontChannelSLORequest() {
    if (_newFrontChannelSLORequests != null && !_newFrontChannelSLORequests.isEmpty()) {
      FrontChannelSLORequest sloRequest = _newFrontChannelSLORequests.remove(0);

      // An empty list is reset to null, so "no new requests" always has the same representation as
      // in init.
      if (_newFrontChannelSLORequests.size() == 0) {
        _newFrontChannelSLORequests = null;
      }

      // The request is looked up by its ID when the matching response arrives.
      if (_sentFrontChannelSLORequestIDToInstanceMap == null) {
        // The map is sized to all front channel requests, the maximum number that can ever be
        // sent.
        _sentFrontChannelSLORequestIDToInstanceMap = new HashMap<String, FrontChannelSLORequest>(_allFrontChannelSLORequests.size());
      }
      _sentFrontChannelSLORequestIDToInstanceMap.put(sloRequest.getID(), sloRequest);
      return sloRequest;
    }
    return null;
  }

  private FrontChannelSLORequest popSentFrontChannelSLORequest(String requestID) {
    // This returns null both for an unknown ID and when nothing is outstanding.
    if (_sentFrontChannelSLORequestIDToInstanceMap != null && !_sentFrontChannelSLORequestIDToInstanceMap.isEmpty()) {
      return _sentFrontChannelSLORequestIDToInstanceMap.remove(requestID);
    }
    return null;
  }

  /**
   * Inserts the process into the persistence if it does not exist there yet,
   * and otherwise updates it.
   * 
   * @throws SLOPersistenceException
   */
  private void persistProcessToDB() throws SLOPersistenceException {
    if (!_existsInDB) {
      // The first save inserts the full process. Later saves update only the request statuses and
      // session IDs, so the other fields are fixed once the process is inserted.
      _persistence.insertFrontChannelSLOProcess(_config, _id, _subjectID, _initialRequestIssuerName, _initialRequestID,
        getDBFieldInitialRequestBinding(), _logoutReason, _sessionIDs, _allFrontChannelSLORequests, _initialRelayStateOrRedirectURL,
        _partialLogoutBecauseOfErrorWhilePlanning, this);
      _existsInDB = true;
    }
    else {
      _persistence.updateFrontChannelSLOProcess(_config, _id, _allFrontChannelSLORequests, _sessionIDs, this);
    }
  }

  /**
   * Returns the binding of the initiating logout request as stored in the
   * database.
   * 
   * @return The logout request binding of the initial logout request in case
   *         that any and <code>null</code> otherwise.
   */
  protected abstract String getDBFieldInitialRequestBinding();

  /**
   * Deletes the process from the database if it has been stored there.<br>
   * Errors during removal are only traced.
   */
  protected void deleteProcessFromDB() {
    if (_existsInDB) {
      try {
        _persistence.deleteFrontChannelSLOProcess(_config, _id, _sessionIDs);
        // The flag is reset only on success, so a later call retries the deletion after a failure.
        _existsInDB = false;
      }
      catch (SLOPersistenceException persistEx) {
        if (LOC.beDebug()) {
          LOC.traceThrowableT(Severity.DEBUG, "Failed to delete single logout process {0} from the database after having completed its processing.",
            new Object[] {_id}, persistEx);
        }
      }
    }
  }
}
