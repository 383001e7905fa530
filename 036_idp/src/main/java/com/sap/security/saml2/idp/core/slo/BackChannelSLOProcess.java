/*
 * Runs a back-channel single logout for a set of IdP sessions that belong to one subject. init
 * must be called first: it indexes the sessions by ID and creates the empty request list.
 * addSLORequest fills that list with one request per SP. It uses the SP's default logout endpoint
 * when that endpoint is not front channel, and otherwise the SP's SOAP endpoints. run calls the
 * inherited steps in a fixed order, and the succeeded and failed SP names are collected once, on
 * first query, then cached.
 */
package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BackChannelSLOProcess extends AbstractSLOProcess
{
    private static Location LOC = Location.getLocation(BackChannelSLOProcess.class);


    /**
     * Filled once by init; backs the session lookups below and the session list in the debug
     * trace.
     */
    private Map<String, IMutableIdPSession> _sessionIDToSessionMap;
    private boolean destroyClientContext;
    /**
     * Null until init runs, so addSLORequest and run both depend on init having been called.
     */
    private Collection<BackChannelSLORequest> _allSLORequests;

    /**
     * Once true, the cached name lists are returned as they are, so status changes made to
     * requests afterwards are not reflected.
     */
    private boolean _resultsHaveBeenPrepared;

    private List<String> _spsWithSucceededLogout;
    /**
     * Stays null when no request failed, which is why hasAnyLogoutRequestFailed checks for null.
     */
    private List<String> _spsWithFailedLogout;


    protected BackChannelSLOProcess(IIdPService idpService, SAML2Config config)
    {
        super(idpService, config);
    }

    protected void init(
            Collection<IMutableIdPSession> sessions,
            String logoutReason,
            boolean destroyClientContext,
            String initialRequestIssuer,
            SAML2TrustedSP initialRequestIssuerConfig,
            String initialRequestID) throws IdPErrorResponseException
    {
        // The subject ID is taken from all given sessions before the inherited init is called with
        // it.
        String subjectID = getUniqueSubjectID(sessions);
        super.init(subjectID, logoutReason, initialRequestIssuer, initialRequestID, false);

        // Sized to the session count; if two sessions share an ID, the later one replaces the
        // earlier in the map.
        _sessionIDToSessionMap = new HashMap<String, IMutableIdPSession>(sessions.size());

        for(IMutableIdPSession session : sessions)
        {
            _sessionIDToSessionMap.put(session.getID(), session);
        }

        this.destroyClientContext = destroyClientContext;
        _allSLORequests = new ArrayList<BackChannelSLORequest>();

        if(LOC.beDebug())
        {
            // A non-null issuer marks the logout as SP initiated; otherwise it is traced as IdP
            // initiated.
            if(initialRequestIssuer != null)
            {
                LOC.debugT("Instantiated SP initiated back channel Single Logout process:\nSubject: {0}\nSessions: {1}\n" +
                           "Requesting service provider: {2}\nInitiating logout request ID: {3}\nLogout reason: {4}",
                        new Object[] { subjectID, getSessionIDs(), initialRequestIssuer, initialRequestID, logoutReason });
            }
            else
            {
                LOC.debugT("Instantiated IdP initiated back channel Single Logout process:\nSubject: {0}\nSessions: {1}\nLogout reason: {2}",
                        new Object[] { subjectID, getSessionIDs(), _logoutReason });
            }
        }
    }

    public void run() throws IdPErrorResponseException
    {
        // The plan is built first, then the queued back-channel requests are processed and their
        // results traced; local sessions are destroyed only after all SP requests have been
        // handled.
        createExecutionPlan();
        processBackChannelQueue(_allSLORequests);
        traceResultsOfSPSessionTerminations();
        destroyLocalSessions(null, null);
    }

    @Override
    protected boolean addSLORequest(SAML2TrustedSP sp, Collection<String> sessionIDs)
    {
        // The SP must have a default endpoint, since its binding is read without a null check.
        SAML2Endpoint defaultEndPoint = sp.getDefaultSingleLogoutEndpoint();

        if(!defaultEndPoint.getBinding().usesFrontChannel())
        {
            if(LOC.beDebug())
            {
                LOC.debugT("Adding SP {0} to the queue of SPs that will be contacted over back channel. Using default end point..",
                        new Object[] { sp.getName() });
            }

            // This request carries only the default endpoint; its endpoint iterator looks up the
            // SOAP endpoints itself if more are needed.
            _allSLORequests.add(new BackChannelSLORequest(sp, defaultEndPoint, sessionIDs));
        }
        else
        {
            // The fallback when the default endpoint is front channel: use all configured SOAP
            // endpoints of the SP.
            List<SAML2Endpoint> endpoints = sp.getSingleLogoutEndpoints(SAML2Binding.SOAP_BINDING);

            if(endpoints != null && !endpoints.isEmpty())
            {
                if(LOC.beDebug())
                {
                    LOC.debugT("Adding SP {0} to the queue of SPs that will be contacted over back channel. " +
                            "Using configured list of back channel end points because the default end point is not a back channel end point.",
                            new Object[] { sp.getName() });
                }

                _allSLORequests.add(new BackChannelSLORequest(sp, endpoints, sessionIDs));
            }
            else
                return false;    // no back channel end point is configured for this SP
        }

        // True means a request was queued for this SP; false means the SP has no usable
        // back-channel endpoint and was skipped.
        return true;
    }

    @Override
    protected List<String> getResultSPsWithSucceededLogout()
    {
        ensureResultsHaveBeenPrepared();
        return _spsWithSucceededLogout;
    }

    @Override
    protected List<String> getResultSPsWithFailedLogout()
    {
        ensureResultsHaveBeenPrepared();
        return _spsWithFailedLogout;
    }

    @Override
    protected boolean hasAnyLogoutRequestFailed()
    {
        ensureResultsHaveBeenPrepared();

        // Null means every request succeeded, so no failure list was ever created.
        return (_spsWithFailedLogout != null && !_spsWithFailedLogout.isEmpty());
    }

    /**
     * Builds both name lists in one pass over all requests, and only on the first call. Every
     * status other than SUCCEEDED counts as failed, including INITIAL and SENT. For example,
     * requests for A (SUCCEEDED), B (FAILED) and C (SENT) give succeeded [A] and failed [B, C].
     */
    private void ensureResultsHaveBeenPrepared()
    {
        if(_resultsHaveBeenPrepared)
            return;

        if(LOC.beDebug())
        {
            LOC.debugT("Collecting and consolidating all logout results...");
        }

        _spsWithSucceededLogout = new ArrayList<String>(_allSLORequests.size());
        _spsWithFailedLogout = null;            // the failed list is instantiated only if required

        for(AbstractSLORequest sloRequest : _allSLORequests)
        {
            if(sloRequest.getStatus() == SLORequestStatus.SUCCEEDED)
            {
                _spsWithSucceededLogout.add(sloRequest.getSPName());
            }
            else
            {
                if(_spsWithFailedLogout == null)
                    _spsWithFailedLogout = new ArrayList<String>(1);
                _spsWithFailedLogout.add(sloRequest.getSPName());
            }
        }

        _resultsHaveBeenPrepared = true;
    }

    @Override
    protected Collection<IMutableIdPSession> getSessionsForCreationOfExecutionPlan()
    {
        // Returns the map's live values view rather than a copy.
        return _sessionIDToSessionMap.values();
    }

    @Override
    protected Collection<String> getSessionIDs()
    {
        // Returns the map's live key set; the init debug trace prints it as well.
        return _sessionIDToSessionMap.keySet();
    }

    @Override
    protected IMutableIdPSession getMutableSession(String sessionID)
    {
        return _sessionIDToSessionMap.get(sessionID);
    }

    @Override
    protected boolean destroyClientContext()
    {
        return destroyClientContext;
    }
}
