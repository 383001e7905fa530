package com.sap.security.core.server.saml.app.ssotest.source;

import com.sap.security.api.saml.service.SAMLService;

import java.io.PrintWriter;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * HttpUtil contains small utilities for handling http requests and htmlforms
 */
public class HttpUtil {

  /**
   * Picks a form field value with this precedence: an explicit request parameter, then, only when
   * classicHTTPcall is false, the value stored in the user context, then the default. A classic
   * call always writes the outcome back. Every non-null result is trimmed, and the method never
   * returns null.
   */
  public static String handleValue (HttpServletRequest req, SAMLService samls, String jsp, String textFieldName, String defaultValue, boolean classicHTTPcall ) {
    String value = ((ServletRequest) req).getParameter(textFieldName);
    
    if ( value != null ) {
      // the value has been transmitted explicitly, store it in our user context
      //
      if (classicHTTPcall) {
        // The trimmed value is stored so a later non-classic call gets back exactly what this call
        // returns.
        samls.storeUserValue(jsp, req.getRemoteUser(), textFieldName, value.trim());
      }
      // and use it
      //
      return value.trim();
    } else if (classicHTTPcall) {
      // value was not transmitted, probably it would have been transmitted (even
      // if it was empty) this means it must have been deleted from the HTML form
      // so store an empty value in the user context and return
      //
      samls.storeUserValue(jsp, req.getRemoteUser(), textFieldName, "");
      // A classic form submit that lacks the parameter is taken as a cleared field, so an empty
      // string is stored and the default is not used.
      return "";
    }

    // caller request value into textfield
    // check if we have anything saved in our user context from previous calls
    //
    value = samls.readUserValue(jsp, req.getRemoteUser(), textFieldName);
    // The stored value is per jsp, remote user and field name. A null remote user is passed
    // through to the store unchanged.
    if (value != null) {
      // return value from user context
      //
      return value.trim();
    } 

    // use default value provided by caller
    //
    return (defaultValue != null) ? defaultValue.trim() : "" ;
    
  }

  public static void twoColTableLine(PrintWriter out, String coloneValue, String coltwoValue) {
    // Neither cell value is escaped, so callers must pass text that is already fit for HTML.
    out.println("<tr><td>" + (coloneValue != null ? coloneValue : "(not specified)" ) + "</td><td>" +
        (coltwoValue != null ? coltwoValue : "(not specified)" ) + "</td></tr>");
  }


  public static String inputField(String name, String value, int size) {
    // Only the value is escaped. The name is inserted as given, and a null value prints as the
    // literal text "null".
    return "<input type=\"text\" name=\"" + name + "\" value=\"" + escapeAttribute(value) + "\" size=\"" + size + "\" />";
  }

  // Escapes a text so that it can be placed inside a double-quoted HTML attribute
  //
  private static String escapeAttribute(String text) {
    // Null is passed back so that inputField renders "null" rather than failing.
    if (text == null) {
      return null;
    }
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        // The ampersand must be escaped first in meaning, since entity text added by the other
        // cases must not be re-escaped. Each character is handled once, so "a&\"b" becomes
        // "a&amp;&quot;b".
        case '&':  escaped.append("&amp;");  break;
        case '"':  escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;");  break;
        case '<':  escaped.append("&lt;");   break;
        case '>':  escaped.append("&gt;");   break;
        default:   escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
