/*
 * Serves the SAML 2.0 Manage NameID protocol on the identity-provider side: it accepts
 * ManageNameID requests from trusted service providers over front-channel bindings or SOAP, hands
 * them to the IdP's Manage NameID service, and sends the resulting response to a resolved endpoint
 * of that provider. It also accepts ManageNameID responses and passes them, with a validity flag,
 * to the same service. A plain HTTP request from a user with an IdP session starts an
 * IdP-initiated exchange: without provider and action parameters it renders a page listing that
 * user's provider sessions, and once that page is submitted it builds, optionally encrypts and
 * signs, and sends a request either over a SOAP back channel or by redirect or POST. The inherited
 * doProcess* and get* hooks are what the AbstractEndPoint base class calls, and the class serves
 * as its own message-verification callback.
 */
package com.sap.security.saml2.idp.core.endpoints;

import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.MNIStatusUtils;
import com.sap.security.saml2.commons.proxy.ProxyMessage;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.artifact.IdPArtifactServiceException;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.nameid.IdPManageNameIDServiceException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.idp.core.endpoints.callbacks.ISAML2MessageProcessorCallback;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptableToken;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedToken;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessControlException;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Manage NameID request and response handler implementation
 */
public class ManageNameIDEndPoint extends AbstractEndPoint implements
    ISAML2MessageProcessorCallback {
  /**
   * Fixed serialization identifier; changing it makes previously serialized instances of this
   * endpoint incompatible.
   */
  static final long serialVersionUID = -6528559505181415582L;

  /**
   * Single logging location shared by the instance methods and the two static send methods; it is
   * also passed to every exception created here, so errors are reported under this class.
   */
  private static final Location LOC = Location
    .getLocation(ManageNameIDEndPoint.class);

  public ManageNameIDEndPoint() {
    super();
  }

  /**
   * Returning true makes this endpoint accept incoming SAML responses in addition to requests;
   * those responses end up in doProcessResponse.
   */
  @Override
  protected boolean acceptsResponses() {
    return true;
  }

  /**
   * Builds a ManageNameID response carrying only a newly generated response ID, the given
   * top-level status code and issue instant; nothing else, such as issuer or destination, is set
   * here.
   */
  @Override
  protected SAML2ResponseBase createBasicResponse(String topLevelStatusCode,
      Date issueInstant) throws SAML2Exception {
    return SAML2ProtocolFactory.getInstance().createManageNameIDResponse(
        SAML2IDGenerator.generateMNIResponseID(), topLevelStatusCode,
        issueInstant);
  }

  /**
   * Parses the raw message text into a ManageNameID request object; a malformed message surfaces
   * as a SAML2Exception to the caller.
   */
  @Override
  protected SAML2RequestBase createRequestObject(String messageString)
      throws SAML2Exception {
    return SAML2ProtocolFactory.getInstance().createManageNameIDRequest(
        messageString);
  }

  /**
   * Parses the raw message text into a ManageNameID response object, mirroring createRequestObject
   * for the response direction.
   */
  @Override
  protected SAML2ResponseBase createResponseObject(String messageString)
      throws SAML2Exception {
    return SAML2ProtocolFactory.getInstance().createManageNameIDResponse(
        messageString);
  }

  /**
   * The empty body means this hook never throws AccessControlException, so every Manage NameID
   * request passes this step regardless of the caller.
   */
  @Override
  protected void doAccessControlCheck(SAML2Config config,
      HttpServletRequest httpRequest, HttpServletResponse httpResponse,
      boolean isSoapRequest) throws AccessControlException {
    // no access checks are done for manage nameID requests
  }

  /**
   * Handles a ManageNameID request that arrived over a front-channel binding. The response
   * endpoint is resolved before the request is handled, so that when handling or sending fails,
   * the thrown error exception can be given the location and binding the error response should go
   * to.
   */
  @Override
  protected void doProcessFCRequest(SAML2Config config,
      SAML2Binding requestBinding, SAML2RequestBase samlRequest,
      SAML2Artifact artifact, boolean requestHasValidSignature,
      SAML2TrustedSP spConfig, String relayState,
      HttpServletRequest httpRequest, HttpServletResponse httpResponse)
      throws IdPErrorResponseException, IdPFatalException {
    if (samlRequest instanceof SAML2ManageNameIDRequest) {
      SAML2ManageNameIDRequest mniRequest = (SAML2ManageNameIDRequest)samlRequest;
      String responseLocation = null;
      SAML2Binding responseBinding = null;
      try {

        // Endpoint lookup can throw IdPFatalException, which the catch below does not intercept,
        // so a missing endpoint configuration aborts without an error response.
        ResponseEndPointInfo responseEndPointInfo = getMNIEndpointInfo(mniRequest,
            spConfig, requestBinding);
        responseLocation = responseEndPointInfo.getURL();
        responseBinding = responseEndPointInfo.getBinding();

        SAML2ManageNameIDResponse mniResponse;
        try {
          // The service builds the complete ManageNameID response; the false flag here is the only
          // difference from the otherwise identical call in doProcessSOAPRequest, which passes
          // true.
          mniResponse = IdPServiceAccessor.getIdPService()
            .getManageNameIDService().handleManageNameIDRequest(mniRequest,
                config, spConfig, false);
        }
        catch (SAML2Exception e) {
          // A processing failure becomes a Responder status error so that the SP gets a SAML error
          // response instead of a fatal page.
          throw new IdPErrorResponseExceptionImpl(LOC,
              "urn:oasis:names:tc:SAML:2.0:status:Responder",
              "Error in handling MNI request", e);
        }

        // Relay state from the incoming request is handed back unchanged so the SP can resume its
        // own flow.
        sendMNIResponse(config, relayState, mniResponse, httpRequest,
            httpResponse, responseLocation, responseBinding, spConfig);
      }
      catch (IdPErrorResponseException e) {
        // Copies the resolved endpoint into the exception only where the exception does not
        // already carry one, then rethrows so the caller has both the status and the destination
        // for the error response.
        enrichErrorResponseExcWithEndPointData(responseLocation,
            responseBinding, e);
        throw e;
      }
    }
    else {
      // should not occur
      throw new IdPErrorResponseExceptionImpl(LOC,
          "urn:oasis:names:tc:SAML:2.0:status:Requester",
          "ASJ.saml20_idp.000093",
          new Object[] {
            spConfig.getName(), requestBinding.getName(),
                samlRequest.getClass().getName() });
    }
  }


  /**
   * Starts an IdP-initiated Manage NameID exchange from a plain HTTP request. Preconditions,
   * checked in order: the user has a current IdP session, and the local IdP allows IdP-initiated
   * Manage NameID; either failing ends in a fatal exception.
   */
  @Override
  protected void doProcessPlainRequest(SAML2Config config, String relayState,
    HttpServletRequest httpRequest, HttpServletResponse httpResponse)
      throws IOException, IdPFatalException {

    IIdPService idpService = IdPServiceAccessor.getIdPService();
    IIdPSession session;
    try {
      // Session lookup errors are fatal; a null session, meaning no logged-in user, is handled by
      // the outer else at the end of the method.
      session = idpService.getSessionManagement().getCurrentSession(config);
    }
    catch (IdPSessionMgmtException e) {
      throw new IdPFatalExceptionImpl(LOC, e);
    }

    // If there is no session, this is an indication that the request is not
    // legal. The IdP-initiated Manage NameID flow requires an User session
    // of course
    if (session != null) {
      if (LOC.beDebug()) {
        LOC.debugT(
          "Received plain HTTP request for MNI and redirect to URL \"{0}\" (RelayState).",
          new Object[] { relayState });
      }
      final SAML2LocalIdP localIdP = config.getLocalProvidersConfiguration()
        .getLocalIdP();
      // Triggering IdP-initiated MNI must be allowed
      if (localIdP.isIdPInitiatedMNIEnabled()) {
        // These parameter names match the fields written by wirteSPSessionsForm (the provider
        // select and the action submit buttons), so submitting the selection page re-enters this
        // method with both set; saml2binding is optional and only steers endpoint choice.
        String spName = httpRequest.getParameter("provider");
        String mniAction = httpRequest.getParameter("action");
        String bindingParameter = httpRequest.getParameter("saml2binding");

        // Both provider and action must be non-null and non-empty; otherwise the method falls
        // through to rendering the provider selection page.
        if ((spName != null) && (mniAction != null) && !spName.equals("")
            && !mniAction.equals("")) {
          final SAML2TrustedSP spConfig = config.getTrustedSPsConfiguration()
            .getTrustedSP(spName);

          // Only "terminate", compared case-insensitively, ends the name ID; any other non-empty
          // action, for example "change" from the form, is treated as a request to assign a new
          // name ID.
          boolean isTerminate = "terminate".equalsIgnoreCase(mniAction);

          // find the session
          SAML2NameID saml2NameID = null;
          try {
            // The user must already hold a session with the named provider; without it there is no
            // subject name ID to manage, so the exchange is refused with a fatal exception.
            if (session.getSPSession(spName) == null) {
              throw new IdPFatalExceptionImpl(LOC,
                  "Unable to find session for Service Provider: {0}",
                  new Object[] { spName });
            }
            // This name ID object is passed on to generateMNIRequest, which sets its name
            // qualifier and SP name qualifier before it goes into the request.
            saml2NameID = session.getSPSession(spName).getSubjectNameID();
          }
          catch (IdPIdentityStoreException e) {
            LOC.traceThrowableT(Severity.ERROR,
              "Unable to get subject name ID for the current SP session", e);
            throw new IdPFatalExceptionImpl(LOC,
                "Unable to get subject name ID for the current SP session", e);
          }
          catch (IdPSessionMgmtException e) {
            LOC.traceThrowableT(Severity.ERROR,
              "Unable to get subject name ID for the current SP session", e);
            throw new IdPFatalExceptionImpl(LOC,
                "Unable to get subject name ID for the current SP session", e);
          }

          // if TERMINATE is present, the newID must not be sent
          String newId = null;
          // A fresh persistent name ID is generated only for a change; for terminate newId stays
          // null and no NewID element is built.
          if (!isTerminate) {
            newId = SAML2IDGenerator.generatePersistentNameID();
          }

          // The audit record is filled in stages: generateMNIRequest adds the old and new name
          // IDs, and the chosen send method adds the request and its signature state before
          // logging.
          AuditData auditData = new AuditData();
          SAML2ManageNameIDRequest mniRequest = generateMNIRequest(localIdP,
            spConfig, isTerminate, saml2NameID, newId, auditData);

          // decide the endpoint and binding to be used
          SAML2Endpoint endpoint = getMNIEndpoint(config, spConfig,
            bindingParameter);

          // The endpoint comes from getMNIEndpoint, which honours saml2binding when usable and
          // otherwise falls back to the SP default. In the SOAP branch the local name ID change is
          // applied before the SP is contacted; a failed or invalid SP answer only changes which
          // status page the user sees.
          if (SAML2Binding.SOAP_BINDING == endpoint.getBinding()) {
            // send by back-channel SOAP, if binding is SOAP

            idpService.getManageNameIDService().handleLocalManageNameIDRequest(
              spConfig, saml2NameID, isTerminate, newId, config);

            // Returns null for every kind of send failure, including a missing destination or an
            // answer that is not a ManageNameID response; the null case is handled in the else
            // branch below.
            SAML2ManageNameIDResponse mniResponse = sendMNIRequestBC(
              mniRequest, endpoint, localIdP, spConfig, auditData);

            if (mniResponse != null) {
              boolean mniResponseIsValid = false;
              try {
                // Validates the back-channel response with this endpoint as the callback, so
                // signature requirements and supported bindings come from this class's callback
                // methods; a failure only leaves the flag false.
                EndPointUtil.ensureReceivedSAML2MessageIsValid(localIdP,
                  mniResponse, null, spConfig, SAML2Binding.SOAP_BINDING,
                  true, this);
                mniResponseIsValid = true;
              }
              catch (IdPErrorResponseException e) {
                // The issuer can be absent on a response, so the log falls back to null instead of
                // dereferencing it.
                String issuer = (mniResponse.getIssuer() != null) ? mniResponse
                  .getIssuer().getName() : null;
                LOC
                  .traceThrowableT(Severity.WARNING,
                    "Received MNI Response with id: [{0}] from: [{1}] is not valid.",
                    new Object[] { mniResponse.getID(), issuer }, e);
              }
              // A valid response is forwarded to the status page whatever its status code; success
              // versus error only changes the log level, and the page receives the response itself
              // to present its status.
              if (mniResponseIsValid) {
                if ("urn:oasis:names:tc:SAML:2.0:status:Success"
                  .equalsIgnoreCase(mniResponse.getTopLevelStatusCode())) {
                  if (LOC.beDebug()) {
                    LOC
                      .debugT(
                        "Received MNI response via back-channel from SP: {0} with status success.",
                        new Object[] { spConfig.getName() });
                  }
                }
                else {
                  if (LOC.beWarning()) {
                    LOC
                      .warningT(
                        "Received MNI response via back-channel from SP: {0} with error status code: {1}.",
                        new Object[] { spConfig.getName(),
                          mniResponse.getTopLevelStatusCode() });
                  }
                }
                MNIStatusUtils.forwardToStatusPage(getServletContext(),
                  httpRequest, httpResponse, mniResponse, localIdP,
                  spConfig, null, isTerminate);
              }
              else {
                // For an invalid response, the status page gets a fixed message and no response
                // object, so nothing from the unverified message is shown.
                if (LOC.beWarning()) {
                  LOC
                    .warningT(
                      "Received MNI response via back-channel from SP: {0} that is not valid.",
                      new Object[] { spConfig.getName() });
                }
                String messageForUser = "Received ManageNameIDResponse via back-channel is not valid.";
                MNIStatusUtils.forwardToStatusPage(getServletContext(),
                  httpRequest, httpResponse, localIdP,
                  spConfig, messageForUser, null, isTerminate);
              }
            }
            else {
              // A null return from sendMNIRequestBC means the request never produced a usable
              // answer, so the status page reports a sending failure.
              String messageForUser = "Sending of the ManageNameIDRequest via back-channel failed.";
              MNIStatusUtils.forwardToStatusPage(getServletContext(),
                httpRequest, httpResponse, localIdP,
                spConfig, messageForUser, null, isTerminate);
            }
          }
          else {
            // send by front-channel
            idpService.getManageNameIDService().handleLocalManageNameIDRequest(
              spConfig, saml2NameID, isTerminate, newId, config);

            // getMNIEndpoint checks only that a binding is present, so a missing location is
            // caught here; front-channel sending needs it as the redirect or POST target.
            String location = endpoint.getLocation();
            // If location is not present - this is a failure
            if (null == location) {
              LOC
                .errorT(
                  "Location not specified for default MNI endpoint in trusted Service Provider configuration: {0}",
                  new Object[] { spConfig.getName() });
              throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000082");
            }

            // The value returned by createReferrerCookie becomes the RelayState of the outgoing
            // request, tying the later response from the SP back to this browser flow.
            String relayStateAddress = MNIStatusUtils.createReferrerCookie(
              httpRequest, httpResponse, mniRequest, isTerminate);

            // Hands off to the static front-channel sender, which signs according to the SP
            // settings and redirects or posts the browser to the SP.
            sendMNIRequest(config, relayStateAddress, mniRequest, httpRequest,
              httpResponse, endpoint, spConfig, auditData);
          }
        }
        else {
          // requested provider/action is not present
          Collection<ISPSession> allSPSessions = null;
          try {
            // The current session is fetched again to list every provider session of the user for
            // the selection page.
            allSPSessions = idpService.getSessionManagement()
              .getCurrentSession(config).getAllSPSessions();
          }
          catch (IdPSessionMgmtException e) {
            LOC.traceThrowableT(Severity.ERROR,
              "Unable to obtain active SP sessions", e);
            throw new IdPFatalExceptionImpl(LOC, e);
          }
          // Drops sessions whose subject name ID is missing, is not of the persistent format, or
          // cannot be read, so only sessions with a persistent name ID remain; for example a
          // session using a transient name ID is never offered.
          if (allSPSessions != null) {
            // remove all sessions with non-persistent nameID
            for (Iterator<ISPSession> iterator = allSPSessions.iterator(); iterator
              .hasNext();) {
              ISPSession ispSession = iterator.next();
              SAML2NameID nameId;
              try {
                nameId = ispSession.getSubjectNameID();
                if ((nameId == null)
                    || !SAML2NameIdFormat.PERSISTENT.getName().equals(
                      nameId.getFormat())) {
                  iterator.remove();
                  continue;
                }
              }
              catch (IdPIdentityStoreException e) {
                if (LOC.beWarning())
                  LOC
                    .traceThrowableT(
                      Severity.WARNING,
                      "Could not obtain subject nameId of SP session: {0}",
                      new Object[] { ispSession.getSPName() }, e);
                iterator.remove();
              }
            }
          }
          // print the page for selecting provider
          writeMNIPage(httpResponse, httpRequest, allSPSessions);
        }
      }
      else {
        // Reached when the local IdP configuration disables IdP-initiated Manage NameID, even if
        // the user has a valid session.
        throw new IdPFatalExceptionImpl(LOC,
            "exc.mni.idp_initiated_mni_disabled");
      }
    }
    else {
      // No current session: an IdP-initiated exchange needs a logged-in user, so the request is
      // rejected as fatal.
      throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000031");
    }
  }

  @Override
  protected void doProcessProxyMessage(SAML2Config config,
      ProxyMessage proxyMessage, HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws IOException,
      IdPFatalException {
    // Proxy messages are not supported by this endpoint; every call ends in a fatal exception.
    throw new IdPFatalExceptionImpl(LOC, "exc.gen.unsupported.proxy.message");
  }

  /**
   * Chooses the SP endpoint for an IdP-initiated request. The saml2binding alias is used only if
   * it maps to a known binding, the local IdP lists that binding as supported, and the SP has at
   * least one endpoint for it; then the first such endpoint wins. Every other case logs a warning
   * and uses the SP default endpoint, and a missing default is fatal.
   */
  private SAML2Endpoint getMNIEndpoint(SAML2Config config,
      SAML2TrustedSP spConfig, String bindingParameter)
      throws IdPFatalException {

    SAML2Endpoint endpoint = null;
    boolean shouldUseDefault = true;

    // decide the endpoint
    if (bindingParameter != null) {

      final SAML2Binding binding = CommonSAML2Utils
        .getBindingFromAlias(bindingParameter);

      // Example: saml2binding=foo maps to no binding, so only a warning is logged and
      // shouldUseDefault stays true.
      if (binding == null) {

        LOC
          .warningT(
            "Unknown MNI binding parameter: {0}. Default endpoint will be used.",
            new Object[] { bindingParameter });
      }
      else {

        // binding is known, see if desired support
        if (config.getLocalProvidersConfiguration().getLocalIdP()
          .getManageNameIDSupportedBindings().contains(binding)) {

          final List<SAML2Endpoint> endpoints = spConfig
            .getManageNameIDEndpoints(binding);
          if ((endpoints != null) && !endpoints.isEmpty()) {
            endpoint = endpoints.get(0);
            shouldUseDefault = false;
          }
          else {

            LOC
              .warningT(
                "No endpoints configured for MNI binding [{0}]. Default endpoint will be used.",
                new Object[] { binding.getName() });
          }
        }
        else {

          LOC
            .warningT(
              "MNI binding [{0}] is not configured as supported. Default endpoint will be used.",
              new Object[] { binding.getName() });
        }
      }
    }

    // The default endpoint is used both when no binding parameter was given and when the requested
    // one could not be served.
    if (shouldUseDefault) {
      endpoint = spConfig.getDefaultManageNameIDEndpoint();
      if (null == endpoint) {
        LOC
          .errorT(
            "There is no default MNI endpoint configurured for SP: {0}",
            new Object[] { spConfig.getName() });
        throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000082");
      }
    }

    // Applies to a binding-specific endpoint as well as the default one; callers dereference
    // endpoint.getBinding(), so a null binding is rejected here.
    if (endpoint.getBinding() == null) {
      LOC
        .errorT(
          "The configured default MNI endpoint for SP: {0} does not have binding specified.",
          new Object[] { spConfig.getName() });
      throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000082");
    }

    if (LOC.beDebug()) {
      LOC.debugT("MNI binding selected to be used: {0}",
        new Object[] { endpoint.getBinding().getName() });
    }

    return endpoint;
  }

  /**
   * Builds the ManageNameID request for the IdP-initiated flow. The subject name ID gets the IdP
   * name as NameQualifier and the SP name as SPNameQualifier, and is encrypted when the SP
   * requires it. The IdP name is set as issuer, and either Terminate or a NewID, optionally
   * encrypted, is added; any SAML2Exception becomes a fatal exception.
   */
  @SuppressWarnings("deprecation")
  private SAML2ManageNameIDRequest generateMNIRequest(SAML2LocalIdP idpConfig,
      SAML2TrustedSP spConfig, boolean isTerminate, SAML2NameID saml2NameID,
      String newId, AuditData auditData) throws IdPFatalException {
    // prepare the subject name id
    saml2NameID.setNameQualifier(idpConfig.getName());
    // The qualifiers are set before the audit record takes the name ID and before optional
    // encryption, so both the audit entry and the encrypted form include them.
    saml2NameID.setSPNameQualifier(spConfig.getName());

    auditData.setNameID(saml2NameID);

    SAML2ManageNameIDRequest mniRequest = null;
    try {
      // generate MNI request object
      String requestId = SAML2IDGenerator.generateMNIRequestID();
      // encrypt if needed
      if (spConfig.isToEncryptManageNameIDSubject()) {
        // The cast relies on encrypt returning the encrypted form matching the token type passed
        // in: an encrypted name ID for a name ID, an encrypted NewID for a NewID.
        SAML2EncryptedNameID encryptedNameId = (SAML2EncryptedNameID)encrypt(
          saml2NameID, idpConfig, spConfig);
        mniRequest = SAML2ProtocolFactory.getInstance()
          .createManageNameIDRequest(requestId,
            Calendar.getInstance().getTime(), encryptedNameId);
      }
      else {
        // otherwise set it plain
        mniRequest = SAML2ProtocolFactory.getInstance()
          .createManageNameIDRequest(requestId,
            Calendar.getInstance().getTime(), saml2NameID);
      }

      // set the issuer
      SAML2NameID issuer = SAML2DataFactory.getInstance().createSAML2NameID(
        idpConfig.getName());
      mniRequest.setIssuer(issuer);

      // Terminate and NewID are mutually exclusive: exactly one of them is set on every request
      // built here.
      if (isTerminate) {
        // set the TERMINATE element
        mniRequest.setTerminate(isTerminate);
      }
      else {
        // set the newID element
        SAML2NewID saml2NewID = SAML2DataFactory.getInstance()
          .createSAML2NewID(newId);

        // The plain NewID is recorded in the audit data before any encryption, so the audit holds
        // the readable value.
        auditData.setNewNameID(saml2NewID);

        if (spConfig.isToEncryptManageNameIDNewID()) {
          SAML2EncryptedNewID encryptedNewID = (SAML2EncryptedNewID)encrypt(
            saml2NewID, idpConfig, spConfig);
          mniRequest.setEncryptedNewID(encryptedNewID);
        }
        else {
          mniRequest.setNewID(saml2NewID);
        }
      }
    }
    catch (SAML2Exception e) {
      throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.0000102", e);
    }
    return mniRequest;
  }

  /**
   * Encrypts a token for the SP with its configured public key and encryption algorithm. A key
   * lookup error is only logged; the key then stays null, and the combined check below turns a
   * missing key or a missing algorithm into one fatal exception naming the SP.
   */
  private SAML2EncryptedToken encrypt(SAML2EncryptableToken tokenToEncrypt,
      SAML2LocalIdP idpConfig, SAML2TrustedSP spConfig)
      throws IdPFatalException, SAML2Exception {

    PublicKey pubKey = null;
    try {
      pubKey = spConfig.getPublicKeyForEncryption();
    }
    catch (SAML2ConfigurationException e) {
      if (LOC.beWarning()) {
        LOC
          .traceThrowableT(
            Severity.WARNING,
            "Could not obtain public key for encryption configured for SP: {0}",
            new Object[] { spConfig.getName() }, e);
      }
    }
    if (LOC.beDebug()) {
      if (pubKey != null) {
        LOC.debugT("Found public key for encryption for SP {0}",
          new Object[] { spConfig.getName() });
      }
      else {
        LOC.debugT("No public key found for encryption for SP {0}",
          new Object[] { spConfig.getName() });
      }
    }
    EncryptionAlgorithm encryptionAlgorithm = spConfig
      .getEncryptionAlgorithm();
    String encrAlgorythm = encryptionAlgorithm == null ? null
      : encryptionAlgorithm.getName();

    if (LOC.beDebug()) {
      LOC.debugT("Encryption algorithm found {0} for SP {1}", new Object[] {
        encrAlgorythm, spConfig.getName() });
    }
    if ((pubKey == null) || (encrAlgorythm == null)) {
      // if encryption algorithm or public key is missing cause fatal exc
      throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000033",
        new Object[] { spConfig.getName() });
    }

    // do encryption
    return tokenToEncrypt.encrypt(pubKey, encrAlgorythm);
  }

  /**
   * Sends the request over the SOAP back channel and returns the SP's ManageNameID response.
   * Signing is decided for SOAP from the SP signature option, and signing or key errors are fatal.
   * After signing, every failure, including a missing destination, a non-MNI answer or any
   * exception during sending, is logged and yields null.
   */
  private SAML2ManageNameIDResponse sendMNIRequestBC(
      SAML2ManageNameIDRequest mniRequest, SAML2Endpoint endpoint,
      SAML2LocalIdP idpConfig, SAML2TrustedSP spConfig, AuditData auditD)
      throws IdPFatalExceptionImpl {

    SignatureOption signatureOptionMNIRequest = spConfig
      .isToSignManageNameIDMessages();
    boolean signRequest = EndPointUtil.shouldSAML2MessageOrPayloadBeSigned(
      signatureOptionMNIRequest, SAML2Binding.SOAP_BINDING);
    String digestAlgorithm = spConfig.getDigestAlgorithm().toString();
    try {

      // With SOAP the signature always goes into the XML message itself; there is no separate
      // payload signature as with HTTP-Redirect.
      if (signRequest) {
        mniRequest.setDigestAlgorithm(digestAlgorithm);
        if (idpConfig.isToIncludeCertInSignature()) {
          mniRequest.sign(idpConfig.getPrivateKeyForSignature(), idpConfig
            .getCertificateForSignature());
        }
        else {
          mniRequest.sign(idpConfig.getPrivateKeyForSignature());
        }
      }
    }
    catch (SAML2Exception e) {
      LOC.traceThrowableT(Severity.ERROR, "Could not sign MNI request", e);
      throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.0000102", e);

    }
    catch (SAML2ConfigurationException e) {
      LOC.traceThrowableT(Severity.ERROR,
        "Could not obtain Private key for signature", e);
      throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000082", e);
    }

    try {
      HTTPDestination soapEndpointDestination = endpoint.getDestination();
      if (soapEndpointDestination != null) {
        // perform the request
        String destinationURL = soapEndpointDestination.getUrl();
        // The XML is produced after signing, so the string sent includes the signature.
        String mniRequestXML = mniRequest.generate();

        // Audit logging of the issued request happens only when info tracing is enabled for this
        // location.
        if (LOC.beInfo()) {
          String signed = signRequest ? "signed" : "not signed";
          LOC.infoT(IdPResourceAccessor
            .getTraceMessage("trc.ndpoint.gen.send.mni_request"), new Object[] {
            signed, spConfig.getName(), destinationURL,
            SAML2Binding.SOAP_BINDING.getName(),
            mniRequest.getXMLRepresentation() });
          // audit
          auditD.setMNIRequest(mniRequest);
          auditD.setSignedOnBindingLevel(mniRequest.isSignedOnBindingLevel());
          CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOC,
            "{0}",
            new Object[] { CommonSAML2Utils.getIssuedMNIRequestAuditString(auditD) });
        }

        // The destination's URL connection carries the SOAP call, and the SP answer is parsed into
        // a SAML response object.
        SAML2ResponseBase response = SOAPHTTPBinding.sendSOAPRequest(
          soapEndpointDestination.getURLConnection(), mniRequestXML);
        if (response instanceof SAML2ManageNameIDResponse) {
          SAML2ManageNameIDResponse mniResponse = (SAML2ManageNameIDResponse)response;
          if (LOC.beInfo()) {
            // audit
            AuditData auditData = new AuditData();
            // A separate audit record is used for the received response so it does not mix with
            // the request audit data owned by the caller.
            auditData.setSaml2ResponseBase(mniResponse);
            CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO,
              LOC, "{0}",
              new Object[] { CommonSAML2Utils
                .getReceivedMNIResponseAuditString(auditData) });
            String signed = mniResponse.isSigned() ? "signed" : "not signed";
            LOC
              .infoT(IdPResourceAccessor
                .getTraceMessage("trc.endpoint.gen.received.mni_response"),
                new Object[] { signed, mniResponse.getTopLevelStatusCode(),
                  mniResponse.getSecondLevelStatusCode(),
                  mniResponse.getStatusMessage(),
                  mniResponse.getIssuer().getName(), SAML2Binding.SOAP_BINDING,
                  mniResponse.getXMLRepresentation() });
          }
          // the response is SAML2 response
          return mniResponse;
        }
        else if (LOC.beWarning()) {
          LOC
            .warningT("The response received from SP {0} via SOAP is not a SAML2 Manage nameID response. Cannot process it.",
              new Object[] { spConfig.getName() });
        }
      }
      else if (LOC.beWarning()) {
        LOC
          .warningT(
            "There is no HTTP destination available for the manage nameID SOAP endpoint of SP {0}. Cannot send MNI request to that SP.",
            new Object[] { spConfig.getName() });
      }
    }
    catch (Exception e) {
      // The broad catch keeps the user flow alive: the caller shows a status page on null instead
      // of propagating the error.
      if (LOC.beError()) {
        LOC
          .traceThrowableT(
            Severity.ERROR,
            "Back-channel manage nameID with service provider {0} failed.",
            new Object[] { spConfig.getName() }, e);
      }
    }
    // Common exit for every failure path of the send step.
    return null;
  }

  /**
   * Writes the full provider selection page. Styles and images are resolved against the request's
   * context path, and the form from wirteSPSessionsForm is written between the page header and the
   * footer table, so the order of the two calls matters.
   */
  @SuppressWarnings("deprecation")
  private void writeMNIPage(HttpServletResponse httpResponse,
      HttpServletRequest httpRequest, Collection<ISPSession> allSPSessions)
      throws IOException {
    String resPath = httpRequest.getContextPath();
    PrintWriter writer = httpResponse.getWriter();
    writer
      .println("<html><head><LINK href=\""
          + resPath
          + "/styles/style.css\" rel=stylesheet><title>MNI Endpoint</title></head>");
    writer.println("<body class=urBdyStd bgColor=#f7f9fb>");
    writer
      .println("<table id=\"tblFrmUI\" style=\"margin-top: 50px; background-color: rgb(255, 255, 255);\" valign=\"middle\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" width=\"790\">");
    writer.println("<tbody>");
    writer.println("<tr>");
    writer.println("<td><img src=\"" + resPath
        + "/mimes/lf_tl.png\" height=\"32\" width=\"29\"></td>");
    writer.println("<td background=\"" + resPath
        + "/mimes/lf_st.png\"></td>");
    writer.println("<td><img src=\"" + resPath
        + "/mimes/lf_tr.png\" height=\"32\" width=\"27\"></td></tr>");
    writer.println("<tr>");
    writer.println("<td background=\"" + resPath
        + "/mimes/lf_sl.png\"></td>");
    writer.println("<td width=\"100%\">");
    writer
      .println("<div align=\"center\" class=\"welcomeStlye\"><H3>Trigger IdP-Initiated Manage Name ID</H3></div>");
    writer.println("<hr>");

    // print session selection form
    wirteSPSessionsForm(httpResponse, allSPSessions);

    writer.println("<table width=\"100%\"><tbody><tr>");
    writer.println("<td width=\"20%\">&nbsp;</td>");
    writer
      .println("<td valign=\"bottom\" align=\"center\" width=\"60%\" class=\"copyright\">Copyright &copy; 2010 Example Vendor. All Rights Reserved.</td>");
    writer.println("<td valign=\"bottom\" align=\"right\" width=\"20%\"><img src=\""
        + resPath
        + "/mimes/customer_logo.gif\" alt=\"Example Vendor\" title=\"Example Vendor\" width=\"55\" height=\"27\"></td>");
    writer.println("</tr></tbody></table>");
    writer.println("</td>");
    writer.println("<td background=\"" + resPath
        + "/mimes/lf_sr.png\"></td></tr>");
    writer.println("<tr>");
    writer.println("<td><img src=\"" + resPath
        + "/mimes/lf_bl.png\" height=\"32\" width=\"29\"></td>");
    writer.println("<td align=\"center\" background=\""
        + resPath
        + "/mimes/lf_sb.png\"><span class=\"clip\"><img src=\""
        + resPath
        + "/mimes/lf_clip.png\" height=\"32\" width=\"298\"></span></td>");
    writer.println("<td><img src=\"" + resPath
        + "/mimes/lf_br.png\" height=\"32\" width=\"27\"></td></tr></tbody></table>");
    writer.println("</body></html>");
  }

  /**
   * Writes the selection form. It posts to an empty action, i.e. back to the same URL, with a
   * select named provider and submit buttons named action carrying terminate or change, which is
   * exactly what doProcessPlainRequest reads. Only sessions in the active state are listed, so an
   * empty select is possible.
   */
  private void wirteSPSessionsForm(HttpServletResponse httpResponse,
      Collection<ISPSession> allSPSessions) throws IOException {
    httpResponse
      .getWriter()
      .append(
        "<div align=\"center\"> <form id=\"activeSPs\" action=\"\" method=\"POST\">\r\n");
    httpResponse.getWriter()
      .append("<select id=\"spNames\" name=\"provider\">\r\n");
    for (ISPSession spSession : allSPSessions) {
      // write entry only for active sessions
      if (spSession.getStatus() == SessionStatus.SESSION_STATUS_ACTIVE) {
        httpResponse.getWriter().append("<option value=\"");
        httpResponse.getWriter().append(spSession.getSPName());
        httpResponse.getWriter().append("\">");
        httpResponse.getWriter().append(spSession.getSPName());
        httpResponse.getWriter().append("</option>\r\n");
      }
    }
    httpResponse.getWriter().append("</select>\r\n <br><br>");
    httpResponse
      .getWriter()
      .append(
        "<input type=\"submit\" name=\"action\" value=\"terminate\">&nbsp;");
    httpResponse.getWriter().append(
      "<input type=\"submit\" name=\"action\" value=\"change\">\r\n <br>");
    httpResponse.getWriter().append("</form></div>");
  }

  /**
   * Passes a received ManageNameID response to the Manage NameID service. The response counts as
   * valid only if it passed the base-class checks and is a ManageNameID response; otherwise the
   * service gets a null response with the invalid flag, so the flow still completes. Service
   * errors become fatal.
   */
  @Override
  protected void doProcessResponse(SAML2Config config,
      boolean responsePassedGeneralChecks, SAML2Binding binding,
      SAML2ResponseBase samlResponse, SAML2TrustedSP spConfig,
      String relayState, HttpServletRequest httpRequest,
      HttpServletResponse httpResponse) throws IdPFatalException {
    SAML2ManageNameIDResponse mniResponse = null;
    boolean responseIsValid;
    if (responsePassedGeneralChecks) {
      if (samlResponse instanceof SAML2ManageNameIDResponse) {
        mniResponse = (SAML2ManageNameIDResponse)samlResponse;
        responseIsValid = true;
      }
      else {
        // should not occur
        LOC
          .debugT("MNI endpoint received SAML2 response (via HTTP redirect binding) which is not an MNI "
            + "response. Ignoring it and trying to continue the processing anyway.");
        LOC.debugT(IdPResourceAccessor
          .getTraceMessage("ASJ.saml20_idp.000094"), new Object[] {
          samlResponse.getIssuer().getName(), binding.getName(),
          samlResponse.getClass().getName() });
        responseIsValid = false;
      }
    }
    else {
      responseIsValid = false;
    }
    ServletContext servletCtxt = getServletContext();
    try {
      IdPServiceAccessor.getIdPService().getManageNameIDService()
        .handleManageNameIDResponse(servletCtxt, mniResponse, config,
          responseIsValid, httpRequest, httpResponse, relayState, spConfig);
    }
    catch (IdPManageNameIDServiceException e) {
      throw new IdPFatalExceptionImpl(LOC, e);
    }
  }

  /**
   * Handles a ManageNameID request received over SOAP and writes the ManageNameID response into
   * the HTTP response of that same call.
   */
  @Override
  protected void doProcessSOAPRequest(SAML2Config config,
      SAML2RequestBase samlRequest, SAML2TrustedSP spConfig,
      HttpServletRequest httpRequest, HttpServletResponse httpResponse)
      throws IdPErrorResponseException, IdPFatalException {

    if (samlRequest instanceof SAML2ManageNameIDRequest) {
      SAML2ManageNameIDRequest mniRequest = (SAML2ManageNameIDRequest)samlRequest;
      SAML2ManageNameIDResponse mniResponse;
      try {
        mniResponse = IdPServiceAccessor.getIdPService()
          .getManageNameIDService().handleManageNameIDRequest(mniRequest,
              config, spConfig, true);
      }
      catch (SAML2Exception e) {
        throw new IdPErrorResponseExceptionImpl(LOC,
            "urn:oasis:names:tc:SAML:2.0:status:Responder",
            "Error in handling MNI request", e);
      }

      // The caller's remote host stands in as response location; in the SOAP branch of
      // sendMNIResponse it appears only in the trace message, since the answer is written to the
      // current HTTP response.
      String responseLocation = httpRequest.getRemoteHost();
      sendMNIResponse(config, null, mniResponse, httpRequest, httpResponse,
        responseLocation, SAML2Binding.SOAP_BINDING, spConfig);
    }
    else {
      // Non-MNI content over SOAP is rejected with a Requester status error carrying the SP name,
      // SOAP binding name and actual request class.
      throw new IdPErrorResponseExceptionImpl(LOC,
          "urn:oasis:names:tc:SAML:2.0:status:Requester",
          "ASJ.saml20_idp.000093",
          new Object[] {
            spConfig.getName(), SAML2Binding.SOAP_BINDING.getName(),
            samlRequest.getClass().getName() });
    }
  }

  @Override
  protected List<SAML2Endpoint> getAllResponseEndPoints(
      SAML2TrustedSP spConfig, SAML2Binding binding) {
    // Lets the base class see every Manage NameID endpoint the SP configured for a binding.
    return spConfig.getManageNameIDEndpoints(binding);
  }

  @Override
  protected ISAML2MessageProcessorCallback getCallbackForMessageVerification() {
    // This endpoint is its own verification callback, which supplies the message keys, signature
    // option and supported bindings below.
    return this;
  }

  @Override
  protected SAML2Endpoint getDefaultResponseEndPoint(SAML2TrustedSP spConfig) {
    return spConfig.getDefaultManageNameIDEndpoint();
  }

  @Override
  protected String getMessageKeyForReceivedRequest() {
    return "trc.endpoint.gen.received.mni_request";
  }

  @Override
  protected String getMessageKeyForReceivedResponse() {
    return "trc.endpoint.gen.received.mni_response";
  }

  @Override
  protected SAML2Service getSAML2Service() {
    return SAML2Service.MANAGE_NAMEID_SERVICE;
  }

  @Override
  protected SignatureOption getSignatureOptionForOutgoingMessage(
      SAML2TrustedSP spConfig) {
    // Outgoing signing follows the SP's Manage NameID signing option; the static send methods read
    // the same setting directly.
    return spConfig.isToSignManageNameIDMessages();
  }

  /**
   * Resolves where an error response for a request should go, using the same rules as normal
   * responses. A fatal lookup failure is traced at debug level and reported as null rather than
   * thrown.
   */
  @Override
  protected ResponseEndPointInfo getEndPointInfoForErrorResponse(
      SAML2TrustedSP spConfig, SAML2RequestBase samlRequest,
      SAML2Binding requestBinding, boolean requestHasValidSignature) {
    try {
      return getMNIEndpointInfo((SAML2ManageNameIDRequest)samlRequest,
          spConfig, requestBinding);
    }
    catch (IdPFatalException e) {
      LOC
          .traceThrowableT(Severity.DEBUG,
              "Failed to determine any information about potential "
                +
                "response end points.",
              e);
      return null;
    }
  }

  @Override
  public boolean checkPlainRequestTransportLayerSecurity() {
    // Returns false, telling the verification logic that no transport-layer security check applies
    // to plain requests at this endpoint.
    return false;
  }

  @Override
  public String getMessageKeyForUnsignedRequest() {
    return "ASJ.saml20_idp.000090";
  }

  @Override
  public String getMessageKeyForUnsignedResponse() {
    return "ASJ.saml20_idp.000091";
  }

  @Override
  public String getMessageKeyForUnsupportedBinding() {
    return "ASJ.saml20_idp.000092";
  }

  @Override
  public SignatureOption getSignatureOptionForIncomingMessage(
      SAML2TrustedSP spConfig) {
    // Incoming Manage NameID messages must be signed as the SP's required-signature setting says.
    return spConfig.isToRequireSignedManageNameIDMessages();
  }

  @Override
  public Set<SAML2Binding> getSupportedBindings(SAML2LocalIdP idpConfig) {
    // The set of bindings accepted for incoming messages comes from the local IdP's Manage NameID
    // configuration.
    return idpConfig.getManageNameIDSupportedBindings();
  }

  /**
   * Resolves the response endpoint for an SP request. The default endpoint wins when the request
   * binding is null or equal to its binding; otherwise the first endpoint for the request binding
   * is used; if there is none, the default is used even with a different binding. Example: request
   * over POST, default on Redirect, SP has a POST endpoint, so the POST endpoint is used; without
   * one, the Redirect default is used.
   */
  private ResponseEndPointInfo getMNIEndpointInfo(
      SAML2ManageNameIDRequest mniRequest, SAML2TrustedSP trustedSP,
      SAML2Binding requestBinding) throws IdPFatalException {
    ResponseEndPointInfo endpointInfo = null;

    // the default endpoint is used if it matches the request binding
    endpointInfo = getDefaultMNIEndpointInfo(trustedSP);
    // The default endpoint is looked up first in every case, so an incomplete default (no location
    // or binding) throws even when a usable binding-specific endpoint exists.
    if (endpointInfo != null) {
      if ((requestBinding == null)
          || requestBinding.equals(endpointInfo.getBinding())) {
        return endpointInfo;
      }
    }

    ResponseEndPointInfo endpointInfoBinding = getMNIEndpointByBinding(
      trustedSP, requestBinding);

    if (endpointInfoBinding == null) {
      if (endpointInfo != null) {
        return endpointInfo;
      }
      // neither a default end point nor one for the request binding is
      // configured
      LOC
          .errorT(
              "Identity Provider does not have configuration for default "
                  +
                  "MNI endpoint for trusted Service Provider [{0}]",
              new Object[] { trustedSP.getName() });
      // Neither a usable default endpoint nor an endpoint for the request binding exists, so no
      // response can be addressed.
      throw new IdPFatalExceptionImpl(LOC,
          "ASJ.saml20_idp.000045");
    }

    return endpointInfoBinding;
  }

  /**
   * Returns location and binding of the first SP endpoint for the given binding, or null if the
   * list is null, empty, or starts with null. The endpoint's ResponseLocation is preferred, with
   * Location as fallback; a missing location or binding on that endpoint is fatal.
   */
  private ResponseEndPointInfo getMNIEndpointByBinding(
      SAML2TrustedSP trustedSP, SAML2Binding requestBinding)
      throws IdPFatalExceptionImpl {
    SAML2Binding responseBinding = null;
    String responseLocation = null;
    List<SAML2Endpoint> endpoints = trustedSP
      .getManageNameIDEndpoints(requestBinding);
    if (LOC.beDebug()) {
      LOC.debugT("MNI Endpoints for binding {0}: {1}", new Object[] {
        requestBinding, endpoints });
    }

    if ((endpoints != null) && endpoints.size() > 0) {
      SAML2Endpoint MNIEndpoint = endpoints.get(0);
      if (MNIEndpoint != null) {

        if (LOC.beDebug()) {
          LOC.debugT("MNI endpoint found for SP: {0} and biniding {1}",
            new Object[] { trustedSP.getName(), requestBinding });
        }
        // ResponseLocation takes precedence because an endpoint may receive requests at one URL
        // and expect responses at another.
        responseLocation = MNIEndpoint.getResponseLocation();
        if (responseLocation == null) {
          responseLocation = MNIEndpoint.getLocation();
          if (responseLocation == null) {
            LOC
                .errorT(
                    "Response Location or Location not specified for "
                        +
                        "MNI endpoint in trusted Service Provider configuration: {0} and binding {1}",
                    new Object[] { trustedSP.getName(),
                        requestBinding });
            throw new IdPFatalExceptionImpl(LOC,
                "ASJ.saml20_idp.000045");
          }
          if (LOC.beDebug()) {
            LOC
                .debugT(
                    "No response location found in MNI endpoint of SP "
                        + "{0} and binding {1} using its location {2}.",
                    new Object[] { trustedSP.getName(),
                        requestBinding, responseLocation });
          }

        }
        else {
          if (LOC.beDebug()) {
            LOC.debugT("MNI endpoint response location: {0}",
              new Object[] { responseLocation });
          }
        }
        responseBinding = MNIEndpoint.getBinding();
        if (responseBinding == null) {
          throw new IdPFatalExceptionImpl(LOC,
              "Response Binding not specified for MNI endpoint in "
                  +
                  "trusted Service Provider configuration [{0}] and binding {1}",
              new Object[] { trustedSP.getName(), requestBinding });
        }
        if (LOC.beDebug()) {
          LOC.debugT("MNI endpoint response binding: {0}", new Object[] { responseBinding
            .getName() });
        }

        // Only the first listed endpoint is ever considered; later endpoints for the same binding
        // are not used.
        return new ResponseEndPointInfo(responseLocation, responseBinding);
      }
      else {
        if (LOC.beDebug()) {
          LOC.debugT("No MNI endpoint found for SP: {0} and binding {1}",
            new Object[] { trustedSP.getName(), requestBinding });
        }
        return null;
      }
    }
    else {
      if (LOC.beDebug()) {
        LOC.debugT("No MNI endpoint found for SP: {0} and binding {1}",
          new Object[] { trustedSP.getName(), requestBinding });
      }
    }
    return null;
  }

  /**
   * Same resolution as getMNIEndpointByBinding, applied to the SP default endpoint:
   * ResponseLocation first, then Location, and both a missing location and a missing binding are
   * fatal; returns null when no default is configured.
   */
  private ResponseEndPointInfo
      getDefaultMNIEndpointInfo(SAML2TrustedSP trustedSP)
          throws IdPFatalExceptionImpl {
    SAML2Binding responseBinding = null;
    String responseLocation = null;
    SAML2Endpoint defaultMNIEndpoint = trustedSP
      .getDefaultManageNameIDEndpoint();
    if (defaultMNIEndpoint != null) {

      if (LOC.beDebug()) {
        LOC.debugT("Default MNI endpoint found for SP: {0}",
          new Object[] { trustedSP.getName() });
      }
      responseLocation = defaultMNIEndpoint.getResponseLocation();
      if (responseLocation == null) {
        responseLocation = defaultMNIEndpoint.getLocation();
        if (responseLocation == null) {
          LOC
              .errorT(
                  "Response Location or Location not specified for "
                      +
                      "default MNI endpoint in trusted Service Provider configuration: {0}",
                  new Object[] { trustedSP.getName() });
          throw new IdPFatalExceptionImpl(LOC,
              "ASJ.saml20_idp.000045");
        }
        if (LOC.beDebug()) {
          LOC
              .debugT(
                  "No response location found in default MNI endpoint"
                      +
                      " of SP {0} using its location {1}.",
                  new Object[] { trustedSP.getName(),
                      responseLocation });
        }

      }
      else {
        if (LOC.beDebug()) {
          LOC.debugT("Default MNI endpoint response location: {0}",
            new Object[] { responseLocation });
        }
      }

      responseBinding = defaultMNIEndpoint.getBinding();
      if (responseBinding == null) {
        throw new IdPFatalExceptionImpl(LOC,
            "Response Binding not specified for default "
                +
                "MNI endpoint in trusted Service Provider configuration [{0}]",
            new Object[] { trustedSP.getName() });
      }
      if (LOC.beDebug()) {
        LOC.debugT("Default MNI endpoint response binding: {0}", new Object[] { responseBinding
          .getName() });
      }
      return new ResponseEndPointInfo(responseLocation, responseBinding);
    }
    else {
      if (LOC.beDebug()) {
        LOC.debugT("No default MNI endpoint found for SP: "
            + trustedSP.getName());
      }
      return null;
    }
  }

  /**
   * Sends a SAML2 ManageNameID request to the location of the given endpoint
   * with its binding. The artifact profile for ManageNameID request message
   * is not implemented.
   * @param config
   *          SAML 2.0 configuration
   * @param relayState
   *          the relay state (if applicable)
   * @param mniRequest
   *          the SAML2 ManageNameID request to be sent
   * @param httpRequest
   *          the underlying http request (to get user data)
   * @param httpResponse
   *          the underlying http response (to perform the redirect)
   * @param endpoint
   *          the ManageNameID endpoint of the SP (location and binding)
   * @param spConfig
   *          the configuration of the SP to which the ManageNameID request is
   *          sent
   * @param auditData
   *          the audit data to be filled and logged
   * @throws IdPFatalException
   *           in case of fatal error
   */
  public static void sendMNIRequest(SAML2Config config, String relayState,
      SAML2ManageNameIDRequest mniRequest, HttpServletRequest httpRequest,
      HttpServletResponse httpResponse, SAML2Endpoint endpoint,
      SAML2TrustedSP spConfig, AuditData auditData) throws IdPFatalException {
    // Location and binding of the endpoint decide both the Destination value and how the request
    // leaves the IdP.
    String requestLocation = endpoint.getLocation();
    SAML2Binding requestBinding = endpoint.getBinding();

    try {

      // For POST and Redirect the endpoint location is written into the request before signing, so
      // any signature covers it.
      if ((requestBinding == SAML2Binding.HTTP_REDIRECT_BINDING)
          || (requestBinding == SAML2Binding.HTTP_POST_BINDING)) {
        // HTTP-Redirect SAML 2.0 request in plain text should always contain
        // the destination
        // HTTP-Post SAML 2.0 request when signed must always contain the
        // destination
        mniRequest.setDestination(requestLocation);

      }
      // The digest algorithm is read from the SP configuration and used for either the XML
      // signature or the Redirect payload signature.
      String digestAlgorithm = spConfig.getDigestAlgorithm().toString();
      // signature check
      SignatureOption signatureOptionMNIRequest = spConfig
        .isToSignManageNameIDMessages();

      // Example of the split below: if signing applies and the binding is Redirect,
      // signRedirectPayload is true and signRequest false, so the query-string payload is signed
      // and the XML is not; with POST, signRequest is true and the XML itself is signed.
      boolean signRequestOrPayload = EndPointUtil
        .shouldSAML2MessageOrPayloadBeSigned(signatureOptionMNIRequest,
          requestBinding);

      if (LOC.beDebug()) {
        if (signRequestOrPayload) {
          LOC.debugT("MNI request or redirect payload will be signed.");
        }
        else {
          LOC.debugT("MNI request or redirect payload will not be signed.");
        }
      }

      // in case of redirect binding(even with signature) we do not need to
      // sign the request and the destination(which is already set up)
      boolean signRedirectPayload = signRequestOrPayload
        && requestBinding.equals(SAML2Binding.HTTP_REDIRECT_BINDING);
      boolean signRequest;
      if (signRedirectPayload) {
        // do not sign the request
        signRequest = false;
      }
      else {
        signRequest = signRequestOrPayload;
      }

      // The certificate is embedded in the XML signature only when the local IdP is configured to
      // include it; the private key comes from the same local IdP config.
      SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration()
        .getLocalIdP();
      // sign the request
      if (signRequest) {
        mniRequest.setDigestAlgorithm(digestAlgorithm);
        if (idpConfig.isToIncludeCertInSignature()) {
          mniRequest.sign(idpConfig.getPrivateKeyForSignature(), idpConfig
            .getCertificateForSignature());
        }
        else {
          mniRequest.sign(idpConfig.getPrivateKeyForSignature());
        }
      }

      // The request XML is generated after signing, so the audit entry and trace below reflect the
      // final signed form.
      if (LOC.beDebug()) {
        LOC.debugT("Sending request with binding {0} to request location {1}.", new Object[] {
          requestBinding, requestLocation });
      }

      // the string that is send to SP
      // depending on binding the data is sent differently
      mniRequest.generate();

      if (LOC.beInfo()) {
        // audit
        auditData.setMNIRequest(mniRequest);

        // Binding-level and message-level signing are audited separately; at most one of the two
        // flags is true because of the split above.
        auditData.setSignedOnBindingLevel(signRedirectPayload);
        auditData.setSigned(signRequest);
        CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOC,
          "{0}",
          new Object[] { CommonSAML2Utils.getIssuedMNIRequestAuditString(auditData) });
        // The trace label is "signed" when either the XML or the Redirect payload is signed.
        String signed = (!signRequest && !signRedirectPayload) ? "not signed"
          : "signed";

        LOC.infoT(IdPResourceAccessor
          .getTraceMessage("trc.ndpoint.gen.send.mni_request"), new Object[] { signed,
          spConfig.getName(), requestLocation, requestBinding.getName(),
          mniRequest.getXMLRepresentation() });
      }

      // Only POST and Redirect produce output; for any other endpoint binding the method returns
      // after signing and auditing without writing to the HTTP response.
      if (requestBinding.equals(SAML2Binding.HTTP_POST_BINDING)) {
        HTTPPostBinding.sendSAML2Request(httpRequest, httpResponse,
          mniRequest, relayState);
      }
      else if (requestBinding.equals(SAML2Binding.HTTP_REDIRECT_BINDING)) {
        // The deflated Redirect payload is built from the request and relay state; when payload
        // signing applies it is signed with the private key only, without a certificate.
        RedirectPayloadDeflate payLoadDeflate = SAML2DataFactory.getInstance()
          .createRedirectPayloadDeflate(mniRequest, relayState);
        if (signRedirectPayload) {
          // sign the payload
          payLoadDeflate.setDigestAlgorithm(digestAlgorithm);
          payLoadDeflate.sign(idpConfig.getPrivateKeyForSignature());
        }
        String redirectLocation = HTTPRedirectBindingDeflate
          .generateRedirectLocationURL(requestLocation, payLoadDeflate);
        httpResponse.sendRedirect(redirectLocation);
      }
    }
    catch (SAML2Exception e) {
      // Signing, configuration-key and I/O failures all map to the same fatal message naming the
      // SP.
      throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.0000101",
          new Object[] { spConfig.getName() }, e);
    }
    catch (SAML2ConfigurationException e) {
      throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.0000101",
          new Object[] { spConfig.getName() }, e);
    }
    catch (IOException e) {
      throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.0000101",
          new Object[] { spConfig.getName() }, e);
    }
  }

  /**
   * Sends a SAML2 ManageNameID response to the given location with the given
   * binding (HTTP-POST, HTTP-Redirect, HTTP-Artifact or SOAP).
   * @param config
   *          SAML 2.0 configuration
   * @param relayState
   *          the relay state (if applicable)
   * @param result
   *          the SAML2 ManageNameID response to be sent
   * @param httpRequest
   *          the underlying http request (to get user data)
   * @param httpResponse
   *          the underlying http response (to perform the redirect)
   * @param responseLocation
   *          the location the response is sent to
   * @param responseBinding
   *          the binding used for sending the response
   * @param spConfig
   *          the configuration of the SP to which the response is sent
   * @throws IdPErrorResponseException
   *           if the response could not be sent
   */
  public static void sendMNIResponse(SAML2Config config, String relayState,
      SAML2ManageNameIDResponse result, HttpServletRequest httpRequest,
      HttpServletResponse httpResponse, String responseLocation,
      SAML2Binding responseBinding, SAML2TrustedSP spConfig)
      throws IdPErrorResponseException {
    // Sends a ManageNameID response with the same Destination and signing rules as sendMNIRequest,
    // plus two more bindings: Artifact, where the response is stored by the artifact service and
    // only an artifact is redirected, and SOAP, where the XML is written into the current HTTP
    // response. Any other binding, and every failure, becomes a Responder status error.
    try {
      // before generating check whether data needs to be sent(in signature)
      // or just the URL
      // HTTP-POST and HTTP-Redirect SAML response should always contain a
      // response destination

      if ((responseBinding == SAML2Binding.HTTP_REDIRECT_BINDING)
          || (responseBinding == SAML2Binding.HTTP_POST_BINDING)) {

        result.setDestination(responseLocation);
      }
      // sign this MNI response on binding or message level?
      SignatureOption signatureOptionMNIResponse = spConfig
        .isToSignManageNameIDMessages();

      boolean signResponseOrPayload = EndPointUtil
        .shouldSAML2MessageOrPayloadBeSigned(signatureOptionMNIResponse,
          responseBinding);
      if (LOC.beDebug()) {
        if (signResponseOrPayload) {
          LOC.debugT("MNI response or redirect payload will be signed.");
        }
        else {
          LOC.debugT("MNI response or redirect payload will not be signed.");
        }
      }

      // As for requests, Redirect moves the signature from the XML to the payload, so signResponse
      // and signRedirectPayload are never both true.
      boolean signRedirectPayload = signResponseOrPayload
        && responseBinding.equals(SAML2Binding.HTTP_REDIRECT_BINDING);
      boolean signResponse;
      if (signRedirectPayload) {
        signResponse = false;
      }
      else {
        signResponse = signResponseOrPayload;
      }

      String digestAlgorithm = spConfig.getDigestAlgorithm().toString();
      SAML2LocalIdP idpConfig = config
        .getLocalProvidersConfiguration().getLocalIdP();
      if (signResponse) {
        result.setDigestAlgorithm(digestAlgorithm);
        if (idpConfig.isToIncludeCertInSignature()) {
          result.sign(idpConfig.getPrivateKeyForSignature(), idpConfig
            .getCertificateForSignature());
        }
        else {
          result.sign(idpConfig.getPrivateKeyForSignature());
        }
      }

      if (LOC.beDebug()) {
        LOC.debugT("Sending response with binding {0} to response location {1}.", new Object[] {
          responseBinding, responseLocation });
      }

      String spName = spConfig.getName();
      // The XML is generated after signing, so every branch below sends or logs the signed form.
      result.generate();
      if (responseBinding.equals(SAML2Binding.HTTP_POST_BINDING)) {
        if (LOC.beInfo()) {
          LOC.infoT(IdPResourceAccessor
            .getTraceMessage("trc.endpoint.gen.send.mni_response"), new Object[] {
            result.getTopLevelStatusCode(),
            result.getSecondLevelStatusCode(), spName, responseLocation,
            responseBinding.getName(), result.getXMLRepresentation() });
        }

        HTTPPostBinding.sendSAML2Response(httpRequest, httpResponse,
          result, relayState);
      }
      else if (responseBinding.equals(SAML2Binding.HTTP_REDIRECT_BINDING)) {
        RedirectPayloadDeflate payLoadDeflate = null;
        if (LOC.beInfo()) {
          LOC.infoT(IdPResourceAccessor
            .getTraceMessage("trc.endpoint.gen.send.mni_response"), new Object[] {
            result.getTopLevelStatusCode(),
            result.getSecondLevelStatusCode(), spName, responseLocation,
            responseBinding.getName(), result.getXMLRepresentation() });
        }

        payLoadDeflate = SAML2DataFactory.getInstance()
          .createRedirectPayloadDeflate(result, relayState);
        if (signRedirectPayload) {
          // sign the payload
          payLoadDeflate.setDigestAlgorithm(digestAlgorithm);
          payLoadDeflate.sign(idpConfig.getPrivateKeyForSignature());
        }
        String redirectLocation = HTTPRedirectBindingDeflate
          .generateRedirectLocationURL(responseLocation, payLoadDeflate);
        httpResponse.sendRedirect(redirectLocation);
      }
      else if (responseBinding.equals(SAML2Binding.HTTP_ARTIFACT_BINDING)) {
        RedirectPayloadDeflate payLoadDeflate = null;
        // no digital signature checks should be made as it is done by the
        // service
        SAML2Artifact artifact = IdPServiceAccessor.getIdPService()
          .getArtifactService().createArtifact(config, spName, result);
        if (LOC.beDebug()) {
          LOC.debugT("Artifact binding is defined in authentication request, artifact is created.");
        }
        if (LOC.beInfo()) {
          LOC.infoT(IdPResourceAccessor
            .getTraceMessage("trc.endpoint.gen.send.artifact"), new Object[] {
            artifact.getValue(), spName, responseLocation,
            responseBinding.getName() });
        }

        payLoadDeflate = SAML2DataFactory.getInstance()
          .createRedirectPayloadDeflate(artifact, relayState);
        String redirectLocation = HTTPRedirectBindingDeflate
          .generateRedirectLocationURL(responseLocation, payLoadDeflate);
        httpResponse.sendRedirect(redirectLocation);
      }
      else if (responseBinding.equals(SAML2Binding.SOAP_BINDING)) {
        // no digital signature checks should be made as it is done by the
        // service -- the back-channel response
        if (LOC.beInfo()) {
          LOC.infoT(IdPResourceAccessor
            .getTraceMessage("trc.endpoint.gen.send.mni_response"), new Object[] {
            result.getTopLevelStatusCode(),
            result.getSecondLevelStatusCode(), spName, responseLocation,
            responseBinding.getName(), result.getXMLRepresentation() });
        }
        // The SOAP answer is written straight into the HTTP response of the incoming back-channel
        // call, so responseLocation is not used for delivery.
        SOAPHTTPBinding.writeSuccessfulSOAPResponse(httpResponse,
          result.generate());
      }
      else {
        if (LOC.beDebug()) {
          LOC.debugT("Unknown response binding detected: " + responseBinding);
        }
        // A binding outside POST, Redirect, Artifact and SOAP cannot be served, so a Responder
        // status error is raised.
        throw new IdPErrorResponseExceptionImpl(LOC,
            "urn:oasis:names:tc:SAML:2.0:status:Responder",
            "ASJ.saml20_idp.000045");
      }
    }
    catch (SAML2Exception e) {
      // Every failure from signing, artifact creation, configuration or I/O becomes a Responder
      // error response, so callers deal with a single exception type.
      throw new IdPErrorResponseExceptionImpl(LOC,
          "urn:oasis:names:tc:SAML:2.0:status:Responder", "exc.gen.unknown_error", e);
    }
    catch (IdPArtifactServiceException e) {
      throw new IdPErrorResponseExceptionImpl(LOC,
          "urn:oasis:names:tc:SAML:2.0:status:Responder", "exc.gen.unknown_error", e);
    }
    catch (SAML2ConfigurationException e) {
      throw new IdPErrorResponseExceptionImpl(LOC,
          "urn:oasis:names:tc:SAML:2.0:status:Responder", "exc.gen.unknown_error", e);
    }
    catch (IOException e) {
      throw new IdPErrorResponseExceptionImpl(LOC,
          "urn:oasis:names:tc:SAML:2.0:status:Responder", "exc.gen.unknown_error", e);
    }
  }

  /**
   * Fills in location and binding only where the exception has none, so endpoint data set deeper
   * in the call chain is never overwritten.
   */
  private void enrichErrorResponseExcWithEndPointData(
      String responseLocation, SAML2Binding responseBinding,
      IdPErrorResponseException e) {
    if (e.getResponseLocation() == null) {
      e.setResponseLocation(responseLocation);
    }
    if (e.getResponseBinding() == null) {
      e.setResponseBinding(responseBinding);
    }
  }

}
