/*
 * Represents a single logout that the IdP starts itself and carries out over the browser (front
 * channel). It is either built fresh from live sessions or rebuilt from stored fields, and both
 * constructors feed one private init that passes null for the initial request binding and request
 * ID. The redirect URL doubles as a marker: when it equals the proxy relay-state constant, finish
 * forwards the result to the proxying SP and the client context is kept. Otherwise the user is
 * redirected to the logout page. finish traces the SP results, destroys the local sessions, sends
 * the redirect or forward and deletes the stored process, in that order.
 */
package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.core.endpoints.EndPointUtil;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IdPInitiatedFCSLOProcess extends FrontChannelSLOProcess {

    private static final Location LOC = Location.getLocation(IdPInitiatedFCSLOProcess.class);

    private static final String ENDUSER_APPLICATION_LOCAL_URL = "/saml2/idp/enduser";
    /**
     * SLOService.handleProxyLogoutRequest passes this value as the redirect URL, and isProxySLO
     * compares against it to choose the proxy path.
     */
    public static final String IDP_INITIATED_PROXY_LOGOUT_RELAY_STATE = "idp_initiated_proxy_logout";

    /**
     * Creates a new logout process for the given sessions; the process does not exist in the DB yet.
     */
    public IdPInitiatedFCSLOProcess(IIdPService idpService, SLOPersistence persistence, SAML2Config config,
            Collection<IIdPSession> sessions, String redirectURL, String logoutReason) throws IdPFatalException {
        super(idpService, config);

        // A new process works on the live sessions, so it passes null for the stored session IDs
        // and pending front-channel requests, uses a freshly generated ID and existsInDB false,
        // and derives the subject ID from the sessions.
        Collection<IMutableIdPSession> mutableSessions = getMutableSessions(sessions);

        try {
            init(idpService, persistence, false, IDGenerator.generateSLOProcessID(),
                    getUniqueSubjectID(mutableSessions), logoutReason, mutableSessions, null, null, redirectURL, false);
        } catch (IdPErrorResponseException e) {
            // The checked IdPErrorResponseException can arise while the init arguments are
            // evaluated; it is rethrown as fatal to match this constructor's throws clause.
            throw new IdPFatalExceptionImpl(LOC, e);
        }
    }

    /**
     * Recreates a process that already exists in the DB.
     */
    public IdPInitiatedFCSLOProcess(IIdPService idpService, SLOPersistence persistence, SAML2Config config, String id,
            String subjectID, String logoutReason, List<String> sessionIDs,
            Collection<FrontChannelSLORequest> frontChannelSLORequests, String redirectURL,
            boolean partialLogoutBecauseOfErrorWhilePlanning) {
        super(idpService, config);
        // A rebuilt process passes existsInDB true, null live sessions, and the stored session
        // IDs, pending requests and planning-error flag instead.
        init(idpService, persistence, true, id, subjectID, logoutReason, null, sessionIDs, frontChannelSLORequests,
                redirectURL, partialLogoutBecauseOfErrorWhilePlanning);
    }

    private void init(IIdPService idpService, SLOPersistence persistence, boolean existsInDB, String id,
            String subjectID, String logoutReason, Collection<IMutableIdPSession> sessions, List<String> sessionIDs,
            Collection<FrontChannelSLORequest> frontChannelSLORequests, String redirectURL,
            boolean partialLogoutBecauseOfErrorWhilePlanning) {
        // Both request fields are null because no SP request started this logout.
        super.init(idpService, persistence, existsInDB, id, subjectID, null, // requestInitialProtocolBinding
                null, // initialRequestID
                logoutReason, sessions, sessionIDs, frontChannelSLORequests, redirectURL,
                partialLogoutBecauseOfErrorWhilePlanning);
    }

    // *** Implement abstract methods: process-specific data and functionality ***/

    @Override
    public boolean isSPInitiated() {
        // SLOService.handleLogoutResponse uses this false value to cast a loaded process to this
        // class and call its finish.
        return false;
    }

    @Override
    protected String getDBFieldInitialRequestBinding() {
        // there is no initial request in this case
        return null;
    }

    @Override
    protected boolean destroyClientContext() {
        // The proxy case is detected from the relay-state marker, so a marker value keeps the
        // context and any other value, including null, destroys it.
        if (isProxySLO()) {
            // the client context is kept when the logout was triggered by a proxying SP
            return false;
        } else {
            return true;
        }
    }

    // *** Implement abstract methods: process-specific functionality:  individual finish methods ****/

    /**
     * Finishes the logout: destroys all local sessions, then either forwards to the proxying SP or
     * redirects to the logout page, and finally deletes the process from the DB.
     */
    public void finish(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IdPFatalException {
        traceResultsOfSPSessionTerminations();

        // Local sessions are destroyed before the browser is sent on. If the redirect or forward
        // throws, deleteProcessFromDB is not reached.
        destroyLocalSessions(httpRequest, httpResponse);

        if (isProxySLO()) {
            forwardToProxyingSP(httpRequest, httpResponse);
        } else {
            redirectToLogoutPage(httpResponse);
        }

        deleteProcessFromDB();
    }

    private boolean isProxySLO() {
        // Putting the constant first makes a null field compare as false, so a null URL takes the
        // logout-page path.
        return IDP_INITIATED_PROXY_LOGOUT_RELAY_STATE.equals(_initialRelayStateOrRedirectURL);
    }

    private void redirectToLogoutPage(HttpServletResponse httpResponse) throws IdPFatalException {
        try {
            // Outside the proxy case, the field holds the target URL from the caller, which may be
            // null.
            String redirectURL = _initialRelayStateOrRedirectURL;
            CommonSAML2Utils.redirectToLogoutPage(httpResponse, redirectURL);
        } catch (IOException e) {
            // An IOException from writing the redirect becomes a fatal exception with the
            // logout-page message key.
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.forward_to_logout_page", e);
        }
    }

    private void forwardToProxyingSP(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws IdPFatalException {

        boolean sloSuccessful = true;
        String errorMessage = null;

        // A null or empty list counts as success. One or more failed SPs sets sloSuccessful to
        // false with the fixed error message.
        List<String> failedSPs = getResultSPsWithFailedLogout();
        if (failedSPs != null && !failedSPs.isEmpty()) {
            sloSuccessful = false;
            errorMessage = "Could not logout all service provider sessions";
        }

        EndPointUtil.forwardToProxyingSPSLO(httpRequest, httpResponse, _config, sloSuccessful, errorMessage);
    }
}
