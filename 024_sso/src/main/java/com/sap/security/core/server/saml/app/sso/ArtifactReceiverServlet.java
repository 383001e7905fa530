/*
 * Receives SAML artifact requests over HTTP GET and finds the SAML service through JNDI. It passes
 * the service all request parameters and whether the connection is secure, then redirects the
 * browser to the URL the service returns. Any exception along the way, including a failed lookup,
 * is wrapped, logged, and answered with HTTP 500 and the logged error text. Entry and exit tracing
 * bracket every call.
 */
package com.sap.security.core.server.saml.app.sso;

import com.sap.security.api.saml.service.LoggingCategories;
import com.sap.security.api.saml.service.SAMLService;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.service.exception.SAMLServiceMessage;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet implements a consumer SAML artifact servlet. It passes the
 * request parameters to <code>SAMLService.artifactReceiver</code> and
 * redirects to the target URL it returns.
 */
public class ArtifactReceiverServlet extends HttpServlet {

    static final long serialVersionUID = -1351523671839899175L;

    private static final Location LOCATION =
            Location.getLocation(ArtifactReceiverServlet.class);

    /**
     * Hands the received artifact to the SAML service and redirects to the
     * resulting target URL; on failure sends an internal server error.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        final String METHOD = "doGet()";

        try {
            LOCATION.entering(METHOD, new Object[]{req.getQueryString()});

            Context ctx = new InitialContext();
            SAMLService samlService = (SAMLService) ctx.lookup("tc~sec~saml~service");

            // A null lookup result is turned into an exception so it follows the same 500 error
            // path as other failures.
            if (samlService == null) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0039_SAML_SERVICE_LOOKUP.create(), null);
            }


            Map parameterMap = req.getParameterMap();
            boolean isSecure = req.isSecure();


            // The service gets the raw parameter map and the transport security flag.
            String targetURL = samlService.artifactReceiver(parameterMap, isSecure);

            LOCATION.debugT(METHOD, "sendRedirect({0})", new Object[]{targetURL});
            // encodeRedirectURL lets the container add session information to the target URL when
            // it needs to.
            resp.sendRedirect(resp.encodeRedirectURL(targetURL));
        } catch (Exception t) {

            SAMLServiceException wrapperException = new SAMLServiceException(t);
            // The text returned from logging becomes the body of the error response.
            String errorText =
                    wrapperException.logIDException
                            (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, LoggingCategories.SAML_PROCESSING, LOCATION, METHOD);
            LOCATION.debugT(METHOD, "sendError({0}, {1})",
                    new Object[]{new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR), errorText});
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorText);
        } finally {

            // Runs on both the redirect and the error path, so every entering trace has a matching
            // exit.
            LOCATION.exiting();
        }
    }

}
