/*
 * Static helpers that write HTML table rows and input fields, and that resolve form values through
 * SAMLService's per-user store. Stored values are keyed by view, remote user and parameter name.
 */
package com.sap.security.core.server.saml.app.ssotest.dest;

import com.sap.security.api.saml.service.SAMLService;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

public class HttpUtil {

   /**
    * Returns the trimmed request parameter value; when posting, the value
    * (or "" if absent) is stored for the user. Otherwise falls back to the
    * stored user value and then to the default value.
    */
   public static String handleValue(HttpServletRequest req,
                                    SAMLService saml, String view,
                                    String paramName,
                                    String defaultValue,
                                    boolean isPosting) {

      // Order of precedence: the request parameter, then the stored value, then the default. For
      // example, a GET with no parameter, no stored value and a default of " x " returns "x".
      String    valueFromRequest = req.getParameter(paramName);
      if (valueFromRequest != null) {
         if (isPosting) {
            saml.storeUserValue(view, req.getRemoteUser(), paramName,
                                valueFromRequest.trim());
         }
         return valueFromRequest.trim();
      } else if (isPosting) {
         // Posting without the parameter stores "", so a later GET reads "" from the store instead
         // of falling back to the default.
         saml.storeUserValue(view, req.getRemoteUser(), paramName, "");
         return "";
      } else {
         String    valueFromDB = saml.readUserValue(view, req.getRemoteUser(),
                                                    paramName);

         if (valueFromDB != null) {
            return valueFromDB.trim();
         } else {
            return (defaultValue != null) ?
                   defaultValue.trim() :
                   "";
         }
      }
   }


   public static void twoColTableLine(PrintWriter writer,

                                      String col1, String col2) {

      // A null cell prints "(not specified)"; the values are written as given, without escaping.
      writer.println("<tr><td>" + ((col1 != null) ?col1 : "(not specified)" ) + "</td><td>" + ((col2 != null) ?col2 : "(not specified)" ) + "</td></tr>");
   }


   public static String inputField(String name, String value, int size) {
        return "<input type=\"text\" name=\""+name+"\" value=\""+value+"\""+" size=\""+size+"\" />";
   }

}
