<%--
  Error page of /saml2/idp (/error): the IdP's endpoints forward a fatal error here with the
  throwable as request attribute "throwable" (AbstractEndPoint.REQ_ERROR_THROWABLE).
--%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%
  Throwable t = (Throwable) request.getAttribute("throwable");
  String message = (t == null) ? "" : String.valueOf(t.getMessage() != null ? t.getMessage() : t);
  message = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
%>
<html><head><title>SAML 2 Identity Provider error</title></head>
<body><h3>SAML 2 Identity Provider error</h3><p><%= message %></p></body></html>
