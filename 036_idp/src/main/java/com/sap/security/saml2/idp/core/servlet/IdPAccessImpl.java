/*
 * Lets code outside the IdP end IdP sessions and ask about proxied service provider sessions,
 * using the IIdPService passed to the constructor. Both logoutServiceProviders variants resolve a
 * SAML2 configuration (the default one, or one chosen by name) and pass it to logoutSessions,
 * which ends the current IdP session through the SLO service. Every exception in these two methods
 * is caught and traced only at debug level. The hasProxiedSessions variants report whether a
 * session has any SP sessions, and logoutProxiedSessions gathers sessions by alias and ends them
 * in a single SLO call.
 */
package com.sap.security.saml2.idp.core.servlet;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.commons.idpaccess.IdPAccess;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Default implementation of the IdP Access for SLO.
 */
public class IdPAccessImpl implements IdPAccess {

    private static final Location LOC = Location.getLocation(IdPAccessImpl.class);

    /**
     * Source of session management and the SLO service; set only by the constructor, and
     * IdPServiceServlet passes itself here.
     */
    private IIdPService _service = null;

    public IdPAccessImpl(IIdPService service) {
        _service = service;
    }

    /**
     * Returns normally even on failure: every exception is caught below, including the one thrown
     * for a missing default configuration.
     */
    public void logoutServiceProviders() {

        try {
            // The configuration comes from the service registered with IdPServiceAccessor, while
            // logoutSessions works through _service.
            SAML2Config config = IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration();
            if (config == null) {
                // Throwing here sends a missing configuration to the same catch block as other
                // failures, so it is only traced at debug level.
                throw new Exception("Default SAML2 configuration not found.");
            }
            if (LOC.beDebug()) {
                LOC.debugT("Executing Local Logout using default provider: [{0}]", new Object[] { config.getLocalProvidersConfiguration().getLocalIdP().getName() });
            }

            logoutSessions(config);

        } catch (Exception e) {
            // log exception if any in a trace statement alone and don't do any further actions.
            if (LOC.beDebug()) {
                LOC.traceThrowableT(Severity.DEBUG, IdPResourceAccessor.getTraceMessage("exc.idpaccess.logout.unexpected_error"), e);
            }
        }
    }

    /**
     * Works like the no-argument variant but looks up the configuration by name in the global
     * SAML2 config. An unknown name reaches the catch block, and nothing is logged out.
     */
    public void logoutServiceProviders(String samlConfigName) {

        try {

            SAML2GlobalConfig gCfg = SAML2CfgFactory.getSAML2GlobalConfig();
            SAML2Config config = gCfg.getSAML2Configuration(samlConfigName);
            if (config == null) {
                throw new Exception("SAML2 configuration [" + samlConfigName + "] not found.");
            }
            if (LOC.beDebug()) {
                LOC.debugT("Executing Local Logout using non default provider: [{0}]", new Object[] { samlConfigName });
            }

            logoutSessions(config);

        } catch (Exception e) {
            // log exception if any in a trace statement alone and don't do any further actions.
            if (LOC.beDebug()) {
                LOC.traceThrowableT(Severity.DEBUG, IdPResourceAccessor.getTraceMessage("exc.idpaccess.logout.unexpected_error"), e);
            }
        }
    }

    /**
     * Returns true only when the session for this client id exists and has at least one SP
     * session. A null or empty id, a missing session and a session-management error all give
     * false; the error is also traced as a warning.
     */
    public boolean hasProxiedSessions(String sessionClientId, SAML2Config cfg) {
        
        if ((sessionClientId == null) || (sessionClientId.isEmpty())) {
            return false;
        }

        try {

            IIdPSession session = _service.getSessionManagement().getSession(cfg, sessionClientId);
            if (session == null) {
                return false;
            }

            Collection<ISPSession> spSessions = session.getAllSPSessions();
            if ((spSessions == null) || (spSessions.isEmpty())) {
                return false;
            }

            if (LOC.beDebug()) {
                LOC.debugT("There are proxied sessions for local client context with client id: {0}",
                        new Object[] { sessionClientId });
            }
            
            return true;

        } catch (IdPSessionMgmtException ex) {
            if (LOC.beWarning()) {
                LOC.traceThrowableT(Severity.WARNING, "Could not check whether there are proxied sessions for client id: {0}. ",
                        new Object[] { sessionClientId }, ex);
            }
        }
        
        return false;
    }

    /**
     * Checks the aliases in iteration order and returns true at the first session that has SP
     * sessions. Aliases that find no session or no SP sessions, or whose lookup fails, are
     * skipped. Example: for aliases [a, b], where a's lookup throws and b has SP sessions, the
     * result is true.
     */
    public boolean hasProxiedSessions(Collection<String> sessionAliases, SAML2Config cfg) {
        
        if ((sessionAliases == null) || (sessionAliases.isEmpty())) {
            return false;
        }
        
        for (String sessionAlias : sessionAliases) {
            try {
    
                IIdPSession session = _service.getSessionManagement().getSessionByAlias(cfg, sessionAlias);
                if (session == null) {
                    continue;
                }
    
                Collection<ISPSession> spSessions = session.getAllSPSessions();
                if ((spSessions == null) || (spSessions.isEmpty())) {
                    continue;
                }
    
                if (LOC.beDebug()) {
                    LOC.debugT("There are proxied sessions for local client context with alias: {0}",
                            new Object[] { sessionAlias });
                }
                
                return true;
    
            } catch (IdPSessionMgmtException ex) {
                if (LOC.beWarning()) {
                    LOC.traceThrowableT(Severity.WARNING, "Could not check whether there are proxied sessions for alias: {0}. ",
                            new Object[] { sessionAlias }, ex);
                }
            }
        }

        return false;
    }
    
    /**
     * A null or empty collection gives true, since there is nothing to log out. Otherwise the
     * result is true only if at least one alias found a session and the SLO call for those
     * sessions did not throw.
     */
    public boolean logoutProxiedSessions(Collection<String> sessionAliases, SAML2Config config) {
        
        if ((sessionAliases == null) || (sessionAliases.isEmpty())) {
            return true;
        }
        
        boolean proxiedSessionLogoutSuccessful = false;
        Collection<IIdPSession> sessions = new ArrayList<IIdPSession>();
        
        // A lookup failure is logged and skipped for each alias, so one bad alias does not stop
        // the others from being logged out.
        for(String sessionAlias: sessionAliases) {
        
            try {

                IIdPSession session =
                        _service.getSessionManagement().getSessionByAlias(config, sessionAlias);

                if (session != null) {
                    sessions.add(session);
                }
                else {
                    if (LOC.beWarning()) {
                        LOC.warningT("IdP session with session alias: {0} was not found.",
                                new Object[] { sessionAlias });
                    }
                }

            } catch (IdPSessionMgmtException e) {
                if (LOC.beWarning()) {
                    LOC.traceThrowableT(Severity.WARNING, "Could not obtain IdP session with session alias: {0}", new Object[] { sessionAlias }, e);
                }
            }
        }
        
        // If no alias found a session, the SLO service is not called and false is returned; for
        // example, aliases [x] with no matching session give false.
        if (!sessions.isEmpty()) {
            try {
    
                if (LOC.beDebug()) {
                    LOC.debugT("Logout of proxied IdP sessions has been triggered. Calling SLOService to terminate the IdP sessions and the related SP sessions,but to keep the client context to let the local Service Provider complete its logout processing and inform the previous IdP in the proxy chain.");
                }
    
                // All gathered sessions are ended in one call, with the user-logout reason URN.
                _service.getSLOService().handleLocalLogoutRequest(config, sessions, "urn:oasis:names:tc:SAML:2.0:logout:user", false);
                proxiedSessionLogoutSuccessful = true;
    
            } catch (IdPFatalException ex) {
                // log exception if any in a trace statement alone and don't do any further actions.
                if (LOC.beDebug()) {
                    LOC.traceThrowableT(Severity.DEBUG, IdPResourceAccessor.getTraceMessage("exc.idpaccess.logout.unexpected_error"), ex);
                }
            }
        }
        
        return proxiedSessionLogoutSuccessful;
    }

    /**
     * Ends only the session that session management reports as current for this config; if there
     * is none, it writes a debug trace and does nothing else. Exceptions propagate to both
     * logoutServiceProviders callers, which swallow them.
     */
    private void logoutSessions(SAML2Config config) throws Exception {

        // obtain current session from context
        IIdPSession session =
                _service.getSessionManagement().getCurrentSession(config);
        if (session != null) {
            if (LOC.beDebug()) {
                LOC.debugT("Logout of IdP session {0} has been triggered locally, most likely by the SAML2LoginModule. Calling SLOService to terminate the IdP session and the related SP sessions, but to keep the current client context to let the login module stack complete its logout processing.", new Object[] { session.getID() });
            }

            // Capacity 1, because the SLO call takes a collection but here receives only the
            // single current session.
            Collection<IIdPSession> sessions = new ArrayList<IIdPSession>(1);
            sessions.add(session);
            _service.getSLOService().handleLocalLogoutRequest(config, sessions, "urn:oasis:names:tc:SAML:2.0:logout:user", false);

        } else if (LOC.beDebug()) {
            LOC.debugT(IdPResourceAccessor.getTraceMessage("exc.idpaccess.logout.no_session"));
        }
    }

}
