package com.sap.security.saml2.sp.endpoints;

import com.sap.security.saml2.commons.exceptions.SAML2EndpointException;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.sp.OriginalUrlCookie;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Assertion consumer service of the service provider (/saml2/sp/acs, /saml2/sp/acs/&lt;sp&gt;): the
 * identity provider sends its response (HTTP-POST) or artifact (HTTP-Artifact) here, and the
 * SAML2 login module of the application consumes it at the application's URL, which the original
 * URL cookie named by the RelayState keeps (SP-initiated SSO) or which the RelayState is
 * (IdP-initiated SSO). The request goes on there as it came: 307 keeps the method and the form.
 * When the cookie says the login proxies an identity provider's authentication request, its
 * application URL is that identity provider's endpoint, which reads its own SAML parameters: the
 * message goes on there in a form whose parameters are named Proxy (ProxySAMLResponse,
 * ProxySAMLart, ProxyRelayState), as the SAML2 login module reads them when it proxies.
 */
public class AssertionConsumerService extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Location LOCATION = Location.getLocation(AssertionConsumerService.class);

    private static final String ENDPOINT_SHORT_NAME = "ACS";

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String relayState = request.getParameter("RelayState");
        String applicationUrl;
        boolean proxying = false;
        try {
            // A RelayState that is a path on this server, such as "/app", is the application URL.
            // Paths starting with "//" or "/\" are excluded because browsers read them as
            // references to another host.
            if (relayState != null && relayState.startsWith("/") && !relayState.startsWith("//") && !relayState.startsWith("/\\")) {
                applicationUrl = relayState;
            } else {
                // Any other RelayState names the original URL cookie, and only that cookie can
                // switch on proxying.
                OriginalUrlCookie cookie = EndpointsUtil.getOriginalUrlCookie(request, response, relayState, ENDPOINT_SHORT_NAME);
                applicationUrl = EndpointsUtil.getOriginalApplicationUrl(cookie, ENDPOINT_SHORT_NAME);
                proxying = cookie.isProxyingFlag();
            }
        } catch (SAML2EndpointException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Assertion consumer service cannot hand the message on to the application.", e);
            // The status code sent back comes from the exception.
            response.sendError(e.getResponseCode(), e.getMessage());
            return;
        }
        // On GET, the query string of the request is appended. For example, "/app?x=1" with
        // "SAMLart=a" becomes "/app?x=1&SAMLart=a", while "/app" becomes "/app?SAMLart=a".
        if ("GET".equals(request.getMethod()) && request.getQueryString() != null) {
            applicationUrl = applicationUrl + (applicationUrl.indexOf('?') < 0 ? '?' : '&') + request.getQueryString();
        }
        if (proxying) {
            response.setContentType("text/html; charset=UTF-8");
            // The form submits itself on load. The URL and every value are escaped because they
            // are written into HTML attributes.
            StringBuilder form = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
                .append(HTTPPostBinding.escape(applicationUrl)).append("\">");
            // Only the parameters present in the request are written, each with the prefix Proxy.
            for (String name : new String[] {"SAMLResponse", "SAMLart", "RelayState"}) {
                String value = request.getParameter(name);
                if (value != null) {
                    form.append("<input type=\"hidden\" name=\"Proxy").append(name).append("\" value=\"").append(HTTPPostBinding.escape(value)).append("\"/>");
                }
            }
            response.getWriter().write(form.append("</form></body></html>").toString());
            return;
        }
        // 307 rather than 302, so the browser repeats a POST to the application URL with the same
        // body.
        response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
        response.setHeader("Location", applicationUrl);
    }
}
