<%--
  Page of the logon application (/logon) where the SAML 2 login module of a web app asks the user,
  forwarded to by the engine when the login stack fails with these request attributes:
  "federationRequired" / "automaticAccountCreation" with "federationIdP" (no local user is linked
  to the user of that identity provider: the user may have one created), "sap.com/idp_discovery"
  (name -> description of the identity providers to choose from, "sap.com/idp_discovery_default"
  preselected; the choice goes back as j_saml2idp with saml2idpselected=logonapp). The answer goes
  back to the page first asked for, with the salt "saml2_salt" the engine checks and the POST
  parameters named in "sap.com/login_post_parameters" (the SAML response the login resumes with).
--%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.Collection, java.util.Map" %>
<%!
  private static String html(Object value) {
    return value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;");
  }
%>
<%
  String action = (String) request.getAttribute("javax.servlet.forward.request_uri");
  String query = (String) request.getAttribute("javax.servlet.forward.query_string");
  if (query != null) action = action + "?" + query;
  Map idps = (Map) request.getAttribute("sap.com/idp_discovery");
  Object preselected = request.getAttribute("sap.com/idp_discovery_default");
  Collection posted = (Collection) request.getAttribute("sap.com/login_post_parameters");
%>
<html><head><title>Logon</title></head>
<body>
<form method="post" action="<%= html(action) %>">
<input type="hidden" name="saml2_salt" value="<%= html(request.getAttribute("saml2_salt")) %>">
<% if (posted != null) for (Object name : posted) { if (request.getParameter((String) name) != null) { %>
<input type="hidden" name="<%= html(name) %>" value="<%= html(request.getParameter((String) name)) %>">
<% } } %>
<% if (idps != null) { %>
  <h3>Choose your identity provider</h3>
  <input type="hidden" name="saml2idpselected" value="logonapp">
  <% for (Object e : idps.entrySet()) { Map.Entry idp = (Map.Entry) e; %>
  <label><input type="radio" name="j_saml2idp" value="<%= html(idp.getKey()) %>"<%= idp.getKey().equals(preselected) || idps.size() == 1 ? " checked" : "" %>> <%= html(idp.getValue()) %></label><br>
  <% } %>
  <input type="submit" value="Log on">
<% } else { %>
  <h3>No user of this site is linked to your user at <%= html(request.getAttribute("federationIdP")) %></h3>
  <% if (request.getAttribute("automaticAccountCreation") != null) { %>
  <button type="submit" name="automaticAccountCreation" value="true">Create a user here</button>
  <% } %>
<% } %>
</form>
</body></html>
