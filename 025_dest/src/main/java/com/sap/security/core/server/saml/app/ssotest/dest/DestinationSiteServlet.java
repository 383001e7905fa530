/*
 * Renders an HTML page that shows the remote user's name and, when the request principal carries
 * SAML authentication data, a table of that data built row by row through
 * HttpUtil.twoColTableLine. Most string values are passed through escape before they are written
 * into the page. Any exception raised while writing the body is shown as an escaped stack trace.
 * The footer and closing body tag are written in a finally block, so the page is finished on both
 * paths.
 */
package com.sap.security.core.server.saml.app.ssotest.dest;

import com.sap.security.core.server.saml.jaas.SAMLAuthenticationData;
import com.sap.security.core.server.saml.jaas.SAMLAuthenticationDataCarrier;
import com.sap.security.core.server.util0.LogUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * In this servlet implementation, the principal that is linked to the HTTP 
 * request is used to obtain SAML authentication data. 
 *
 */
public class DestinationSiteServlet extends HttpServlet {


   public void doGet(HttpServletRequest req, HttpServletResponse resp)
         throws IOException {

      PrintWriter writer = resp.getWriter();
      resp.setContentType("text/html");

      writer.println("<body bgcolor=\"#C0C0C0\">");
      writer.println("<h1>SAML SSO Demo Application Destination Site</h1>");
      try {
         writer.println("You have successfully logged on to the"
                        + " SAP J2EE Engine.");

         writer.println("<h3>Authentication Data</h3>");

         String userName = req.getRemoteUser();

         // With no authenticated user getRemoteUser returns null, escape keeps it null, and string
         // concatenation prints the text null.
         writer.println("<b>User name:</b> " + escape(userName));

         Principal   userPrincipal = req.getUserPrincipal();
         
         // A null principal fails instanceof, so unauthenticated requests also reach the warning
         // branch.
         if (userPrincipal instanceof SAMLAuthenticationDataCarrier) {
            SAMLAuthenticationData authData = ((SAMLAuthenticationDataCarrier) userPrincipal).getSAMLAuthenticationData();
            // A carrier whose data is null writes neither the table nor the warning, only the user
            // name.
            if (authData != null) {
               writer.println("<h3>Data obtained by the SAMLLoginModule</h3>");
               writer.println("<table border=\"1\">");

               // escape keeps nulls as null, so twoColTableLine can print "(not specified)" for
               // each absent field instead of the text null.
               HttpUtil.twoColTableLine(writer, "Partner Key", escape(authData.getPartnerKey()));

               HttpUtil.twoColTableLine(writer, "Assertion issuer", escape(authData.getIssuer()));

               HttpUtil.twoColTableLine(writer, "User name from external system", escape(authData.getNameIdentifier()));

               HttpUtil.twoColTableLine(writer, "Authentication method", escape(authData.getAuthenticationMethod()));

               HttpUtil.twoColTableLine(writer, "Authentication instant", authData.getAuthenticationInstant().toString());

               HttpUtil.twoColTableLine(writer, "User name format", escape(authData.getNameFormat()));

               HttpUtil.twoColTableLine(writer, "User name qualifier", escape(authData.getNameQualifier()));

               writer.println("</table>");
            }
         }
         else {
            writer.println("<h3><font color=\"#FF0000\">Warning</font></h3>");
            writer.println("The principal object that was used to authenticate your "
                           + "access does not carry SAML authentication data.<br>"
                           + "You entered this site using another authentication "
                           + "mechanism (e.g. password or certificate).");
         }
      }
      catch (Exception t) {
         writer.println("<h3><font color=\"#FF0000\">An unexpected situation has occurred</font></h3>");
         // The stack trace is made XML-compatible because it is placed inside the HTML page.
         writer.println("<pre>" + LogUtil.makeXMLcompatible(LogUtil.getStackTrace(t)) + "</pre>");
      }
      finally {
         // Runs after a normal body or after the catch block has written the error, so every
         // response ends with the footer and the body is closed.
         writer.println("<p>(c) Example Corp, 2003</p>");
         writer.println("</body>");

         writer.close();
      }
   }

   /**
    * Returns null for null input rather than an empty string, which keeps the caller's null checks
    * meaningful.
    */
   private static String escape(String value) {
      return (value != null) ? LogUtil.makeXMLcompatible(value) : null;
   }

   static final long serialVersionUID = -749915231895445366L;
}
