/*
 * Renders HTML test pages for the user management engine. doGet first checks the ume.testum
 * property and, if it is set, dispatches on the cmd request parameter to one page method. doPost
 * routes through doGet in the same way. Each page writes a shared header of navigation links, its
 * own body and a closing footer to the response writer, and passes every dynamic value through
 * escapeHtml. All methods log through the single static trace created when the class is loaded.
 */
package com.sap.security.core.test;

import com.sap.security.api.IRole;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.ILogonAuthentication;
import com.sap.security.api.logon.ILogonFrontend;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.imp.PermissionRoles;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Test servlet to verify the basic user management functionality.
 *
 */
public class TestUM extends HttpServlet {

  /**
   * Passed to InternalUMFactory.getTrace in the static block to create this class's trace.
   */
  public final static String VERSIONSTRING =
    "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/test/TestUM.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";


  /**
   * Shared by every request; it stays null if getTrace throws, because the static block only
   * prints the stack trace.
   */
  private static IUMTrace trace = null;

  static {
    try {
      trace = InternalUMFactory.getTrace(VERSIONSTRING);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * @see javax.servlet.GenericServlet#getServletInfo()
   */
  public String getServletInfo() {
    return "Simple Test to verify UM installation";
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    trace.entering("doGet servlet started");
    // The property defaults to false when absent, so the pages stay off until ume.testum=true is
    // configured; the method then returns after the notice without reading cmd.
    if (!UMFactory.getProperties().getBoolean("ume.testum", false)) {
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();
      try {
        out.println("<H3>UserManagement Test</H3>");
        out.println("Test is disabled, please specify ume.testum=true");
      } catch (Exception e) {
        trace.errorT("doGet", "Error during printout", e);
      }
      out.close();
      return;
    }

    String cmd = req.getParameter("cmd");
    // A missing cmd counts the same as "0", so the bare servlet URL shows the public page; any
    // other value, such as "5", falls through to the error page below.
    if (cmd == null || "0".equals(cmd))
      doGet0(req, res);
    else if ("1".equals(cmd))
      doGet1(req, res);
    else if ("2".equals(cmd))
      doGetLogoff(req, res);
    else if ("3".equals(cmd))
      doGetLogoffLogon(req, res);
    else if ("4".equals(cmd))
      checkJUM(req, res);
    else {
      // write error message
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();
      try {
        showHeader(req, out);
        out.println("<H3>Wrong parameter for cmd</H3>");
        showFooter(out);
      } catch (Exception e) {
        trace.errorT("doGet", "Error during printout", e);
      }
      out.close();
    }

  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    // POST requests get exactly the same handling and dispatch as GET.
    doGet(req, resp);
  }

  public void doGet0(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    try {
      showHeader(req, out);
      out.println("<H3>UserManagement Test - public area</H3>");

      // getLoggedInUser does not force a logon, so anonymous callers reach the else branch, as do
      // users whose display name is null.
      IUser user =
        UMFactory.getAuthenticator().getLoggedInUser(req, res);
      if (user != null && user.getDisplayName() != null) {
        out.println(
          "<b>Logged in User: </b>"
            + escapeHtml(user.getDisplayName())
            + "("
            + escapeHtml(user.getUniqueID())
            + ")");
        printUser(req, user, out);
      } else {
        out.println("No user logged in.");
      }
    } catch (Throwable e) {
      // Catching Throwable rather than Exception lets installation or configuration errors,
      // including linkage errors, appear on the page instead of as a server error.
      trace.errorT("doGet0", "Error during printout", e); 
      out.println(
        "<br><b>"
          + "There seems to be a problem in the installation and/or configuration. "
          + "Please see the trace file for more details."
          + "<br> Error Message :"
          + escapeHtml(e.getMessage()));
    } finally {
      // In finally, the closing tags are written even when the body failed partway.
      showFooter(out);
    }
    out.close();
  }

  public void doGet1(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    IUser user = null;
    trace.entering("doGet1 and Calling forceLoggedInUser");
    // Unlike doGet0, this asks the authenticator to force a logon; on null the method returns
    // without writing anything, leaving the response as the authenticator left it.
    user = UMFactory.getAuthenticator().forceLoggedInUser(req, res);
    if (user == null)
        return;
    trace.debugT("doGet1", "user: " + user.getUniqueID());

    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    try {
      showHeader(req, out);
      out.println("<H3>UserManagement Test - Logon required</H3>");
      out.println(
        "<b>Logged in User: </b>"
          + escapeHtml(user.getDisplayName())
          + "("
          + escapeHtml(user.getUniqueID())
          + ")");
      printUser(req, user, out);
      // The footer is inside the try here, so it is written only when nothing before it threw.
      showFooter(out);

    } catch (Throwable e) {
      trace.errorT("doGet1", "Error during printout:",e);
      out.println(
        "<br><b>"
          + "There seems to be a problem in the installation and/or configuration. "
          + "Please see the trace file for more details."
          + "<br> Error Message :"
          + escapeHtml(e.getMessage()));
    }
    out.close();
  }

  public void doGetLogoff(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    trace.debugT("doGetLogoff", "Logging off");
    // Logout runs before the page is written, so the header links afterwards point to a session
    // that has already ended.
    UMFactory.getAuthenticator().logout(req, res);
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
    try {
      showHeader(req, out);
      out.println("<H3>UserManagement Logoff</H3>");
      showFooter(out);
    } catch (Exception e) {
      trace.errorT("doGet", "Error during printout:",e);
    }
    out.close();
  }

  public void doGetLogoffLogon(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    // No page is written here; the response is left entirely to forceLogoffUser with the target
    // path "/logon/TestUM".
    UMFactory.getAuthenticator().forceLogoffUser(req, res, "/logon/TestUM");
  }

  /**
   * Prints the user's attributes, then walks three nested levels: each role ID from
   * getRoles(true), that role's service actions from PermissionRoles.getActions, and each action's
   * permissions. Only the role section is guarded, so a failure there prints an error line after
   * attributes already written.
   */
  private void printUser(
    HttpServletRequest req,
    IUser user,
    PrintWriter out) {
    out.println("<br><hr><br>");
    out.println("<b>Display Name</B> " + escapeHtml(user.getDisplayName()) + "<br>");
    out.println("<b>UniqueID</B> " + escapeHtml(user.getUniqueID()) + "<br>");
    out.println("<b>Unique Name</B> " + escapeHtml(user.getUniqueName()) + "<br>");
    out.println("<B>First name</B> " + escapeHtml(user.getFirstName()) + "<br>");
    out.println("<B>Last name</B> " + escapeHtml(user.getLastName()) + "<br>");
    out.println("<B>Email </B>" + escapeHtml(user.getEmail()) + "<br>");
    // Company users show their company name; all other users are labelled as guest users.
    if (user.isCompanyUser()) {
      out.println("<B>Company Name </B>" + escapeHtml(user.getCompany()) + "<br>");
    } else {
      out.println("<B>Guest User</B> <br>");
    }
    out.println("<B>Tel</B>  " + escapeHtml(user.getTelephone()) + "<br>");
    out.println("<B>Fax</B> " + escapeHtml(user.getFax()) + "<br>");
    out.println("<B>City</B> " + escapeHtml(user.getCity()) + "<br>");
    out.println("<B>State</B> " + escapeHtml(user.getState()) + "<br>");
    out.println("<B>Country</B> " + escapeHtml(user.getCountry()) + "<br>");
    out.println("<B>Currency</B> " + escapeHtml(user.getCurrency()) + "<br>");
    out.println("<B>Address</B> " + escapeHtml(user.getStreet()) + "<br>");
    out.println("<B>Locale </B>" + escapeHtml(user.getLocale()) + "<br>");
    out.println("<B>Timezone </B>" + escapeHtml(user.getTimeZone()) + "<br><br>");
    try {
    Iterator roles = user.getRoles(true);
    if (roles != null) {
      while (roles.hasNext()) {
        out.println("<B>User Role: </B>");
        // The roles iterator yields role unique IDs as strings, which are resolved to IRole
        // objects through the role factory.
        String uniqueID = (String) roles.next();
        IRole role = UMFactory.getRoleFactory().getRole(uniqueID);
        String name = role.getDisplayName();
        String description = role.getDescription();
        out.println(escapeHtml(name) + " (" + escapeHtml(description) + ", " + escapeHtml(uniqueID) + ")<br>");
        Iterator serviceActions = PermissionRoles.getActions(role);
        while (serviceActions.hasNext()) {
          out.println("<B>-- Role Action: </B>");
          IServiceAction serviceAction = (IServiceAction)serviceActions.next();
          String sAID = serviceAction.getUniqueID();
          String sAName = serviceAction.getName();
          out.println(escapeHtml(sAID) + " (" + escapeHtml(sAName) + ")" + "<br>");
          Iterator permissions = serviceAction.getPermissions();
          while (permissions.hasNext()) {
            out.println("<B>---- Java Permission: </B>");
            out.println(escapeHtml(permissions.next()) + "<br>");
          }
        }
      }
    }
    } catch (Exception ex) {
      trace.errorT("printUser(...)", "Error retrieving roles", ex);
      out.println("<br><B>Error retrieving roles:</B> " + escapeHtml(ex.getMessage()));
    }
    out.println("<br><br>");
  }

  /**
   * Each link reuses the current request URI with a different cmd value, so the menu works
   * wherever the servlet is mapped.
   */
  private static void showHeader(HttpServletRequest req, PrintWriter out)
    throws IOException {
    out.println("<!doctype html public \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
    out.println("<html>");
    out.println("<head>");
    out.println("<title>User Management Engine</title>");
    out.println("</head>");
    out.println("<body bgcolor=\"#FFFFFF\">");
    out.println("Test of basic user management functionality."+"<p>");
    out.println("<p>There are different pages for:");
    out.println("<ul>");
    // getRequestURI excludes the query string, so old cmd parameters are not carried into the new
    // links.
    String url = req.getRequestURI();
    out.println("<li>" + thislink(url, "No login required", "0"));
    out.println("<li>" + thislink(url, "Login required", "1"));
    out.println("<li>" + thislink(url, "Logoff", "2"));
    out.println("<li>" + thislink(url, "Go to logoff page", "3"));
    out.println("<li>" + thislink(url, "Check other LogonAuthenticator func", "4"));
    out.println("</ul>");
    out.println("<p>Additional parameters you can set:");
    out.println("<ul>");
    // These links all pass cmd=1 plus one extra parameter, for example "?cmd=1&version=1", so they
    // open the logon-required page.
    out.println("<li>" + thislink(url, "version", "1&version=1"));
    out.println("<li>" + thislink(url, "header", "1&header=1"));
    out.println("<li>" + thislink(url, "usernum", "1&usernum=1"));
    out.println("</ul>");
    // Only presence is checked, so even "header=" with an empty value turns on the dump of every
    // request header and the remote user.
    if (req.getParameter("header") != null) {
      out.println("<p><hr>all_http=" + escapeHtml(req.getHeader("all_http")));
      out.println("<hr>");
      Enumeration en = req.getHeaderNames();
      while (en.hasMoreElements()) {
        String hn = (String) en.nextElement();
        out.println("<p>" + escapeHtml(hn) + "=" + escapeHtml(req.getHeader(hn)));
      }
      out.println("<p>RemoteUser=" + escapeHtml(req.getRemoteUser()));
      out.println("<hr>");
    }

  }

  private static void showFooter(PrintWriter out) throws IOException {
    out.println("</BODY></HTML>");
  }

  /**
   * Only the URL is escaped; the link text and cmd argument go in as given, and every caller
   * passes fixed strings. For example ("/TestUM", "Logoff", "2") gives <a
   * href="/TestUM?cmd=2">Logoff</a>.
   */
  private static final String thislink(
    String thisurl,
    String t,
    String a) {
    return "<a href=\"" + escapeHtml(thisurl) + "?cmd=" + a + "\">" + t + "</a>";
  }

  private static String escapeHtml(Object value) {
    // String.valueOf turns null into "null", so missing attributes print as that word instead of
    // throwing.
    String s = String.valueOf(value);
    // The buffer starts at the input length and grows for each entity, e.g. "a<b" (3 chars)
    // becomes "a&lt;b" (6 chars).
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // The five characters that are special in HTML text and quoted attributes are replaced by
      // entities. For example O'Neil & "Co" becomes O&#39;Neil &amp; &quot;Co&quot;.
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Exercises the ILogonAuthentication interface directly instead of the authenticator used by the
   * other pages. It prints the current user, the logon frontend named "test" and whether that
   * user's scheme is sufficient for scheme "default". The user may be null when it reaches
   * isAuthSchemeSufficient.
   */
  public void checkJUM(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException {
  res.setContentType("text/html");
  PrintWriter out = res.getWriter();
  try {
    showHeader(req, out);
    out.println("<H3>UserManagement Test - public area</H3>");
    ILogonAuthentication jum = UMFactory.getLogonAuthenticator();
    IUser user = jum.getLoggedInUser(req, res);
    if (user == null) {
      out.println("No user logged in.");
    } else {
      out.println(
        "<b>Logged in User: </b>"
          + escapeHtml(user.getDisplayName())
          + "("
          + escapeHtml(user.getUniqueID())
          + ")");
    }
    
    String lfeName = "test";
    ILogonFrontend lfe = jum.getLogonFrontend(lfeName);
    // The frontend is printed through string concatenation, so a null result shows as "null" and
    // any other result as its toString, unescaped.
    out.println("<br><b>LogonFrontend "+lfeName+": </b>"+lfe);
    
    String asName = "default";
    boolean isSuf = jum.isAuthSchemeSufficient(user, asName);
    // When the scheme is sufficient the inserted word is empty, so the sentence reads "is
    // sufficient" with a double space.
    out.println("<br>The user's authscheme is "+(isSuf?"":"NOT")+ " sufficient to authscheme "+asName+".");
    
  } catch (Throwable e) {
    // Unlike the other pages, the error also goes to standard error as a stack trace, in addition
    // to the trace.
    e.printStackTrace();
    trace.errorT("checkJum", "Error during printout", e);    
    out.println(
      "<br><b>"
        + "There seems to be a problem in the installation and/or configuration. "
        + "Please see the trace file for more details."
        + "<br> Error Message :"
        + escapeHtml(e.getMessage()));
  } finally {
    showFooter(out);
  }
  out.close();
}

}
