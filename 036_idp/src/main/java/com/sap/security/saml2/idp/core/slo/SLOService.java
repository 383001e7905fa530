/*
 * Entry point that routes each kind of logout to a process class. IdP-internal logout with no
 * browser runs a back-channel process synchronously. User or proxy logout starts a front-channel
 * process, which is finished at once if start reports it done. SP logout requests run over the
 * back or front channel only when SP-initiated SLO is enabled; otherwise they are rejected with a
 * Responder status. Front-channel processes are stored through the shared SLOPersistence between
 * requests. handleLogoutResponse reloads the process by the current session, applies the response,
 * continues the process and calls the matching finish.
 */
package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.slo.ISLOService;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SLOService implements ISLOService {

    private static final Location LOC = Location.getLocation(SLOService.class);

    private IIdPService _idpService;

    private SLOPersistence _persistence;

    public SLOService(IIdPService idpService) {
        _idpService = idpService;
        // One persistence instance per service is shared by every front-channel process created
        // here; the back-channel processes are not given it.
        _persistence = new SLOPersistence(idpService);
    }

    // *** IdP-initiated SLO ***/

    /**
     * Initiates a SLO process for the given session and others (internally initiated SLO, so no
     * redirect to an application is possible after the logout).
     */
    public void handleLocalLogoutRequest(SAML2Config config, Collection<IIdPSession> sessions, String logoutReason,
            boolean destroyClientContext) throws IdPFatalException {
        // Null or empty input is rejected before logging, because the info trace below reads the
        // first session.
        if (sessions == null || sessions.isEmpty()) {
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.no_sessions");
        }

        if (LOC.beDebug()) {
            // The IDs are collected and sorted only when debug tracing is on, so the log order
            // does not depend on the collection's iteration order.
            List<String> sessionIDs = new ArrayList<String>(sessions.size());
            for (IIdPSession session : sessions) {
                sessionIDs.add(session.getID());
            }
            Collections.sort(sessionIDs);
            LOC.debugT("Received logout request which has been initiated by the IdP internally "
                    + "(so there is no front-channel available).\n" + "Sessions: {0}\nLogout reason: {1}",
                    new Object[] { sessionIDs, logoutReason });
        }

        if (LOC.beInfo()) {
            // The subject is taken from the first session only; this relies on the non-empty check
            // above.
            LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.slo.idp_init.rec_request"),
                    new Object[] { sessions.iterator().next().getSubjectID() });
        }

        // The back-channel process gets the destroyClientContext flag directly and neither
        // persistence nor HTTP objects; run finishes the whole logout inside this call.
        IdPInitiatedBCSLOProcess sloProcess = new IdPInitiatedBCSLOProcess(_idpService, config, sessions, logoutReason,
                destroyClientContext);
        try {
            sloProcess.run();
        } catch (IdPErrorResponseException e) {
            // The method declares only IdPFatalException, so error-response exceptions from run
            // are wrapped.
            throw new IdPFatalExceptionImpl(LOC, e);
        }
    }

    /**
     * Initiates front-channel SLO for the given session and others (user was logged out locally at the IdP).
     */
    public void handleLocalLogoutRequest(SAML2Config config, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse, Collection<IIdPSession> sessions, String redirectURL)
            throws IdPFatalException {
        if (sessions == null || sessions.isEmpty()) {
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.no_sessions");
        }

        if (LOC.beDebug()) {
            List<String> sessionIDs = new ArrayList<String>(sessions.size());
            for (IIdPSession session : sessions) {
                sessionIDs.add(session.getID());
            }
            Collections.sort(sessionIDs);
            LOC.debugT("Received logout request because the user chose to log out at the IdP." + " The front-channel is available."
                    + " Starting SLO process for the following sessions: {0}" + " The URL (from relay state) to"
                    + " redirect to after the logout is {1}", new Object[] { sessionIDs, redirectURL });
        }

        if (LOC.beInfo()) {
            LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.slo.idp_init.rec_request"),
                    new Object[] { sessions.iterator().next().getSubjectID() });
        }

        // The logout reason is fixed to the SAML user-logout URN. redirectURL may be the proxy
        // marker, which changes how finish responds.
        IdPInitiatedFCSLOProcess sloProcess = new IdPInitiatedFCSLOProcess(_idpService, _persistence, config, sessions,
                redirectURL, "urn:oasis:names:tc:SAML:2.0:logout:user");
        try {
            // When start returns false, finishing is left to handleLogoutResponse as SP responses
            // come in.
            boolean processFinished = sloProcess.start(httpRequest, httpResponse);

            if (processFinished) {
                // no front-channel requests are pending, so the process is finished immediately
                sloProcess.finish(httpRequest, httpResponse);
            }
        } catch (IdPErrorResponseException e) {
            throw new IdPFatalExceptionImpl(LOC, e);
        }
    }

    /**
     * Initiates front-channel SLO for the given session and others.
     */
    public void handleProxyLogoutRequest(SAML2Config config, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse, Collection<IIdPSession> sessions) throws IdPFatalException {
        // Passing the proxy marker as the redirect URL makes the process keep the client context
        // and forward its result to the proxying SP instead of redirecting.
        handleLocalLogoutRequest(config, httpRequest, httpResponse, sessions,
                IdPInitiatedFCSLOProcess.IDP_INITIATED_PROXY_LOGOUT_RELAY_STATE);
    }

    // *** Back-channel SLO initiated by SP ***/

    /**
     * Runs the logout process and sends the logout response over the back-channel.
     */
    public void handleExternalLogoutRequest(SAML2Config config, SAML2LogoutRequest logoutRequest,
            SAML2NameID subjectNameID, HttpServletResponse httpResponse, SAML2TrustedSP requestIssuerConfig,
            HttpServletRequest httpRequest) throws IdPErrorResponseException {
        if (LOC.beDebug()) {
            LOC.debugT("Received logout request from another SAML2 entity (SP) over back-channel: {0}",
                    new Object[] { logoutRequest.getXMLRepresentation() });
        }

        SAML2LocalIdP idp = config.getLocalProvidersConfiguration().getLocalIdP();
        // Both SP-initiated paths check this same flag before any process is created.
        if (idp.isSPInitiatedSLOEnabled()) {
            SPInitiatedBCSLOProcess sloProcess = new SPInitiatedBCSLOProcess(_idpService, config, logoutRequest,
                    subjectNameID, requestIssuerConfig);
            sloProcess.run();
            // run completes every session termination before sendResponse writes the single SOAP
            // reply.
            sloProcess.sendResponse(httpResponse);

        } else {
            // The Responder status URN marks the failure as an error response to the requesting SP
            // rather than a fatal IdP error.
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "exc.slo.sp_initiated_slo_disabled");
        }
    }

    // *** Front-channel SLO initiated by SP ***/

    /**
     * Starts the logout process.
     */
    public void handleExternalLogoutRequest(SAML2Config config, SAML2LogoutRequest logoutRequest,
            SAML2NameID subjectNameID, SAML2Binding binding, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse, boolean requestHasValidSignature, SAML2TrustedSP requestIssuerConfig,
            String relayState) throws IdPErrorResponseException {
        if (LOC.beDebug()) {
            LOC.debugT("Received logout request from another SAML2 entity (SP) over front-channel:\n{0}",
                    new Object[] { logoutRequest });
        }

        SAML2LocalIdP idp = config.getLocalProvidersConfiguration().getLocalIdP();
        if (idp.isSPInitiatedSLOEnabled()) {

            // Unlike the back-channel variant, this process is given persistence, the binding,
            // relay state, signature validity and the HTTP request, because it may span several
            // browser round trips.
            SPInitiatedFCSLOProcess sloProcess = new SPInitiatedFCSLOProcess(_idpService, _persistence, config, logoutRequest,
                    subjectNameID, binding, relayState, requestHasValidSignature, requestIssuerConfig, httpRequest);
            boolean processFinished = sloProcess.start(httpRequest, httpResponse);

            if (processFinished) {
                // no front-channel requests are pending, so the process is finished immediately
                sloProcess.finish(httpRequest, httpResponse);
            }
        } else {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "exc.slo.sp_initiated_slo_disabled");
        }
    }

    /**
     * On receiving a response, updates the process found for the current session.
     */
    public void handleLogoutResponse(SAML2Config config, boolean responseIsValid, SAML2LogoutResponse logoutResponse,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IdPFatalException {
        IIdPSession session;
        try {
            // The pending process is located by the current IdP session, not by anything in the
            // response.
            session = _idpService.getSessionManagement().getCurrentSession(config);
        } catch (IdPSessionMgmtException e) {
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.got_response_but_error_getting_session", e);
        }

        if (session == null) {
            // the logout process is looked up by the current session
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.got_response_but_no_session");
        }

        // Get the process from persistence
        FrontChannelSLOProcess sloProcess;
        try {
            sloProcess = _persistence.getFrontChannelSLOProcess(config, session);
        } catch (SLOPersistenceException e) {
            // The issuer name, session ID and subject ID are recorded as message arguments so the
            // failing lookup can be traced.
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.got_response_but_error_getting_process", new Object[] {
                    logoutResponse.getIssuer().getName(), session.getID(), session.getSubjectID() }, e);
        }
        if (sloProcess == null) {
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.got_response_but_no_process", new Object[] {
                    logoutResponse.getIssuer().getName(), session.getID(), session.getSubjectID() });
        }

        // An invalid response is not evaluated, but processing still continues below, so the
        // process moves on either way.
        if (responseIsValid) {
            if (LOC.beDebug()) {
                LOC.debugT("Received logout response from service provider {0} over front-channel:\n{1}", new Object[] {
                        logoutResponse.getIssuer().getName(), logoutResponse.getXMLRepresentation() });
            }

            sloProcess.evaluateResponse(session, logoutResponse);
        } else {

            if (LOC.beDebug()) {
                LOC.debugT("Received invalid logout response from another SAML2 entity (SP) over front-channel.");
            }
        }

        // A true result means no front-channel requests remain, so the process-specific finish
        // runs next.
        boolean processFinished = sloProcess.continueProcessing(httpRequest, httpResponse);

        if (processFinished) {
            // isSPInitiated chooses the cast; IdPInitiatedFCSLOProcess returns false.
            if (sloProcess.isSPInitiated()) {
                try {
                    ((SPInitiatedFCSLOProcess) sloProcess).finish(httpRequest, httpResponse);
                } catch (IdPErrorResponseException e) {
                    // Only the SP-initiated finish declares IdPErrorResponseException, so it alone
                    // needs wrapping.
                    throw new IdPFatalExceptionImpl(LOC, e);
                }
            } else {
                // Redirects to the logout page or forwards to the proxying SP
                ((IdPInitiatedFCSLOProcess) sloProcess).finish(httpRequest, httpResponse);
            }
        }
    }
}
