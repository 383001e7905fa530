/*
 * Renders a test page that builds a SAML artifact assertion and sends the browser to a destination
 * site. Each request looks the SAMLService up through JNDI and reads the three form values through
 * HttpUtil.handleValue under the DB_VIEW key, falling back to defaults. When the submit button
 * parameter "go" is absent, the form is drawn with those values. When it is present, an
 * AssertionStoreData is filled and passed to createArtifactAssertion, and the response is either a
 * redirect or a warning. POST and GET share one path.
 */
package com.sap.security.core.server.saml.app.ssotest.source;

import com.sap.security.api.saml.service.AssertionStoreData;
import com.sap.security.api.saml.service.SAMLService;
import com.sap.security.core.server.util0.LogUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SourceSiteServlet extends HttpServlet {

    static final long serialVersionUID = -5062981802563408704L;
    // key under which the form values are handled
    private static final String DB_VIEW = SourceSiteServlet.class.getName();
    /**
     * These names serve both as the HTML input names written into the form and as the keys read
     * back by handleValue, so the two must stay equal.
     */
    private static final String FIELD_NAMEIDENTIFIER = "NameIdentifier";
    private static final String FIELD_AUTHENTICATIONMETHOD = "AuthenticationMethod";
    private static final String FIELD_DESTINATION_URL = "DestinationURL";
    /**
     * Used both as the option value and label in the list box and as the string compared when
     * choosing the authentication method URI.
     */
    private static final String AUTH_PASSWORD = "Password";
    private static final String AUTH_CERT = "Client Certificate";

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        PrintWriter writer = resp.getWriter();
        resp.setContentType("text/html");
        // Set only just before the redirect; while false, the finally block appends the footer and
        // closes the writer.
        boolean noOutput = false;
        try { 
            // retrieve the SAML service from the jndi tree
            SAMLService samlService;
            // Any failure of the lookup becomes null, so it is reported by the same "not started"
            // ServletException, which the outer catch prints into the page.
            try {
                Context ctx = new InitialContext();
                samlService = (SAMLService) ctx.lookup("tc~sec~saml~service");
            } catch (Exception e) {
                samlService = null;
            }
            if (samlService == null)
                throw new ServletException("The SAML Service (tc~sec~saml~service) is not started.");
            
            // A submission is recognised by the presence of the submit button's name, not by the
            // HTTP method.
            boolean isPosting = req.getParameter("go") != null;
            // read the form data, with defaults for values not yet given
            String nameIdentifier = HttpUtil.handleValue(req, samlService, DB_VIEW, FIELD_NAMEIDENTIFIER, "SAML_DEST", isPosting);
            String authenticationMethod = HttpUtil.handleValue(req, samlService, DB_VIEW, FIELD_AUTHENTICATIONMETHOD, AUTH_PASSWORD, isPosting);
            // The default destination is built from the service root URL, so it follows wherever
            // the service is deployed.
            String destinationURL = HttpUtil.handleValue(req, samlService, DB_VIEW, FIELD_DESTINATION_URL,
                    samlService.getRootURL() + "/samlssodemo_dest/destination", isPosting);
                        
            // the HTML form
            if (req.getParameter("go") == null) {
                // javascript function to be executed upon document load, to set the initial focus to button "execute"
                writer.println("<head><script language=\"JavaScript\">"+
                               "function setFocus() {"+
                               "document.getElementsByName(\"go\")[0].focus();"+
                               "window.scrollTo(0,0);"+
                               "}</script></head>");
                               
                writer.println("<body bgcolor=\"#C0C0C0\" onLoad=\"setFocus()\">");
                writer.println("<h1>SAML SSO Demo Application Source Site</h1>");
                // The form posts back to this same servlet; encodeURL lets the servlet container
                // add a session id when cookies are not in use.
                writer.println("<form method=\"POST\" action=\""+resp.encodeURL(req.getContextPath()+req.getServletPath())+"\">");
                writer.println("<h3>Authentication Data</h3>");
                writer.println("<p>Please specify which data are included into the generated assertion that will "+
                               "be sent to the destination site.</p>");
                writer.println("<table border=\"0\">");
                HttpUtil.twoColTableLine(writer, "Name Identifier", HttpUtil.inputField(FIELD_NAMEIDENTIFIER, nameIdentifier, 30));
                StringBuffer authListBox = new StringBuffer();
                authListBox.append("<select size=\"1\" name=\"").append(FIELD_AUTHENTICATIONMETHOD).append("\">");
                authListBox.append("<option value=\"").append(AUTH_PASSWORD).append("\" ");
                // An option is marked selected only on an exact match; if the stored value matches
                // neither option, no option is marked and the browser shows the first one.
                if (AUTH_PASSWORD.equals(authenticationMethod))
                    authListBox.append(" selected=\"selected\" ");
                authListBox.append(">").append(AUTH_PASSWORD).append("</option>");
                authListBox.append("<option value=\"").append(AUTH_CERT).append("\" ");
                if (AUTH_CERT.equals(authenticationMethod))
                    authListBox.append(" selected=\"selected\" ");
                authListBox.append(">").append(AUTH_CERT).append("</option>");
                authListBox.append("</select>");
                HttpUtil.twoColTableLine(writer, "Authentication Method", authListBox.toString());
                writer.println("</table>");
                writer.println("<h3>Destination URL</h3>");
                writer.println("<p>"+HttpUtil.inputField(FIELD_DESTINATION_URL, destinationURL, 60)+"</p>");
                writer.println("<input type=\"submit\" name=\"go\" Value=\" Execute \" />");
                writer.println("</form>");
            } else {
                // call the SAML service to get a URL redirecting to the destination site
                AssertionStoreData data = new AssertionStoreData();
                data.setNameIdentifier(nameIdentifier);
                data.setAuthenticationInstant(new Date());
                // The method URI is set only for the two known labels; any other value leaves the
                // authentication method unset on the data.
                if (AUTH_PASSWORD.equals(authenticationMethod))
                    data.setAuthenticationMethod("urn:oasis:names:tc:SAML:1.0:am:password");
                else if (AUTH_CERT.equals(authenticationMethod))
                    data.setAuthenticationMethod("urn:ietf:rfc:2246");
                // create a SAML assertion and artifact for the destination site
                String newURL = samlService.createArtifactAssertion(destinationURL, data);
                // The service returns the destination URL unchanged when no outbound partner
                // pattern matches, so equality is the signal to warn instead of redirect.
                if (newURL.equals(destinationURL)) {
                    // if the returned URL is equal to the destinationURL, we know that the destinationURL is not
                    // recognized as a SAML destination
                    writer.println("<h3><font color=\"#FF0000\">Warning</font></h3>");
                    // The user-supplied URL is passed through LogUtil.makeXMLcompatible before it
                    // is echoed into the HTML.
                    writer.println("The destination URL \""+LogUtil.makeXMLcompatible(destinationURL)+"\" was not recognized as an SAML aware destination "+
                                   "because no outbound partner is entered with a "+
                                   "pattern matching this URL.");
                } else {
                    // redirect to destination
                    noOutput = true;
                    // The flag is set before this call, so the footer is skipped even if
                    // sendRedirect throws and the catch blocks write an error message.
                    resp.sendRedirect(resp.encodeRedirectURL(newURL));
                }
            }
        } catch (ServletException e) {
            // printout exceptions in the browser window
            writer.println("<h3><font color=\"#FF0000\">An error has occurred</font></h3>");
            // Covers both the service-not-started case and ServletExceptions thrown by the calls
            // above.
            writer.println(LogUtil.makeXMLcompatible(e.getMessage()));
        } catch (Throwable t) {
            writer.println("<h3><font color=\"#FF0000\">An unexpected situation has occurred</font></h3>");
            // Any other failure is shown with its full stack trace inside a pre block.
            writer.println("<pre>"+LogUtil.makeXMLcompatible(LogUtil.getStackTrace(t))+"</pre>");
        } finally {
            // Runs after the form, the warning or an error message, but never after a redirect has
            // been started.
            if (!noOutput) {
                writer.println("<p>(c) Example Corp, 2003</p>");
                writer.println("</body>");
                writer.close();
            }
        }
    }

    /**
     * Delegating means the "go" parameter alone decides between drawing the form and creating the
     * assertion.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        doGet(req, resp);
    }

}
