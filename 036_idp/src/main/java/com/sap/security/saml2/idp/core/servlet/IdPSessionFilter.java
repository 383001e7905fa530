/*
 * Before a request reaches an IdP endpoint, makes sure the user has an IdP session under the
 * configuration taken from the request, and creates one from an authenticated subject if none
 * exists. The request is bound to the IdP service for the whole call and cleared in a finally
 * block. The filter first checks that the request may be processed. It may answer with a redirect
 * to a secure request instead of continuing. Otherwise it sets the HTTP session timeout to the
 * IdP's global session lifetime and passes the request down the chain. Non-HTTP requests pass
 * through without any check.
 */
package com.sap.security.saml2.idp.core.servlet;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.security.saml2.idp.api.idstore.IAuthenticatedSubject;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.ISessionManagement;
import com.sap.security.saml2.idp.core.endpoints.EndPointUtil;
import com.sap.tc.logging.Location;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Ensures that a valid IdP session can be used for Single Sign-On.<br>
 * If no active session is found, it triggers authentication over the
 * identity store service.
 */
public class IdPSessionFilter implements Filter {

    private static final Location LOC = Location.getLocation(IdPSessionFilter.class);
    
    public void destroy() {
    }

    /**
     * Creates a new IdP session if no one exists for the relevant user.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP traffic passes straight through, with no session check and no request binding.
        if ((!(request instanceof HttpServletRequest)) || (!(response instanceof HttpServletResponse))) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        IIdPService service = IdPServiceAccessor.getIdPService();

        try {
            // Bound first so that any service called below can read the request through
            // getHttpServletRequest. The finally block clears it so the thread does not keep it.
            service.setHttpServletRequest(httpRequest); // must be set always!
            ISessionManagement mgmt = service.getSessionManagement();
            SAML2Config cfg = EndPointUtil.getIdentityProviderConfigurationFromRequest(httpRequest);
            EndPointUtil.ensureHTTPRequestMayBeProcessed(cfg.getLocalProvidersConfiguration(), httpRequest, false);
            // If a redirect to a secure request was sent, the filter stops here and the chain is
            // not called.
            if (!EndPointUtil.sendRedirectToSecureRequestIfRequired(cfg.getLocalProvidersConfiguration(), httpRequest, httpResponse)) {
                if (mgmt.getCurrentSession(cfg) == null) { // create session if necessary
                    if (LOC.beDebug()) {
                        LOC.debugT("No current IdP session found. Creating a new one.");
                    }
                    IAuthenticatedSubject authnSubject = service.getIdentityStoreService().getAuthenticatedSubject(cfg, httpRequest, httpResponse, null);
                    // A null subject means the identity store started authentication on its own.
                    // The response is then already handled, so neither a session nor the chain may
                    // follow.
                    if (authnSubject == null) {
                        LOC.debugT("Authentication has been triggered by the IdentityStoreService. Returning silently.");
                        return;
                    }
                    IMutableIdPSession idpSession = mgmt.createSession(cfg, authnSubject, httpRequest, httpResponse);
                    // Records the authentication context class that succeeded before commit is
                    // called on the new session.
                    idpSession.addOrUpdateAuthnContextClassRef(authnSubject.getSuccessfulAuthnContextClassRef());
                    idpSession.commit();
                }
                else {
                    if (LOC.beDebug()) {
                        LOC.debugT("IdP Session already exists.");
                    }
                }

                HttpSession session = httpRequest.getSession();
                // Runs for new and existing sessions alike, so every request sets the HTTP
                // session's inactivity timeout to the IdP's global session lifetime in seconds.
                session.setMaxInactiveInterval(cfg.getLocalProvidersConfiguration().getLocalIdP().getGlobalSessionLifetimeInSeconds());

                chain.doFilter(request, response);
            }
        }
        catch (IdPBaseException e) {
            // Wraps IdP errors so they reach the container as a ServletException; the finally
            // block still clears the request.
            throw new ServletException(e);
        }
        finally {
            service.setHttpServletRequest(null);
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
