<%--
  Provider page of /vscantest, the page VsiTestServlet and VsiTestScan forward a POST to.
  With the request attribute "getdetail" (a provider name, set by VsiTestServlet for
  detail=getdetail&provider=NAME, which it reads from the query string: it opens the request body
  before reading parameters) it shows that provider; otherwise it lists the providers of the
  service tc~sec~vsi~service with a button for each one's details.
--%>
<%@ page contentType="text/html" import="com.sap.security.core.server.vsi.api.*" %>
<%!
  private static String html(Object value) {
    if (value == null) return "";
    String s = String.valueOf(value);
    StringBuffer b = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '<') b.append("&lt;");
      else if (c == '>') b.append("&gt;");
      else if (c == '&') b.append("&amp;");
      else if (c == '"') b.append("&quot;");
      else b.append(c);
    }
    return b.toString();
  }
%>
<html>
<head>
<title>Virus Scan Interface: providers</title>
<link href="/vscantest/style.css" rel="stylesheet" type="text/css">
</head>
<body class="indexpage">
<h1>'Virus Scan Interface' providers</h1>
<%
  String detail = (String) request.getAttribute("getdetail");
  VSIService vsiService = null;
  try {
    vsiService = (VSIService) new javax.naming.InitialContext().lookup("tc~sec~vsi~service");
  } catch (javax.naming.NamingException e) {
    vsiService = null;
  }
  if (vsiService == null) {
%>
<h3><font color="#FF0000">The 'Virus Scan Provider' service is not started!!!</font></h3>
<%
  } else if (detail == null) {
    String[] providers = vsiService.getProviders();
%>
<p>There are <%= providers.length %> provider(s).</p>
<table border="1">
<tr><th>Provider</th><th></th></tr>
<%  for (int i = 0; i < providers.length; i++) { %>
<tr><td><%= html(providers[i]) %></td>
<td><form method="post" action="/vscantest/VsiTestServlet?detail=getdetail&amp;provider=<%= java.net.URLEncoder.encode(providers[i], "UTF-8") %>">
<input type="submit" value="Details"></form></td></tr>
<%  } %>
</table>
<p><a href="/vscantest/VsiTestServlet">Adapters</a> | <a href="/vscantest/VsiTestScan">Scan the EICAR test file</a></p>
<%
  } else {
    try {
      Provider provider = vsiService.getProvider(detail);
%>
<h3>Provider <%= html(provider.getName()) %></h3>
<table border="1">
<tr><th>Type</th><td><%= provider.isServer() ? "Virus Scan Server" : "Virus Scan Adapter" %></td></tr>
<tr><th>Last initialisation</th><td><%= html(provider.getLastInitTime()) %></td></tr>
<%    Adapter adapter = provider.getAdapter();
      if (adapter != null) { %>
<tr><th>Vendor</th><td><%= html(adapter.getVsaVendorName()) %></td></tr>
<tr><th>Adapter version</th><td><%= adapter.getVsaMajorVersion() %>.<%= adapter.getVsaMinorVersion() %></td></tr>
<tr><th>Vendor information</th><td><%= html(adapter.getVendorInfoText()) %></td></tr>
<%    }
      Engine engine = provider.getEngine();
      if (engine != null) { %>
<tr><th>Engine</th><td><%= html(engine.getEngineVersion()) %> (<%= html(engine.getEngineDate()) %>), <%= engine.getKnownViruses() %> known virus(es)</td></tr>
<%    } %>
</table>
<h3>Drivers</h3>
<table border="1">
<tr><th>Name</th><th>Version</th><th>Date</th><th>Known viruses</th></tr>
<%    Driver[] drivers = provider.getDrivers();
      for (int i = 0; i < drivers.length; i++) { %>
<tr><td><%= html(drivers[i].getDriverName()) %></td><td><%= drivers[i].getDriverMajorVersion() %>.<%= drivers[i].getDriverMinorVersion() %></td>
<td><%= html(drivers[i].getDriverDate()) %></td><td><%= drivers[i].getNumberOfKnwonViruses() %></td></tr>
<%    } %>
</table>
<h3>Parameters</h3>
<table border="1">
<tr><th>Name</th><th>Type</th><th>Value</th></tr>
<%    Parameter[] parameters = provider.getParameters();
      for (int i = 0; i < parameters.length; i++) { %>
<tr><td><%= html(parameters[i].getParameterName()) %></td><td><%= html(parameters[i].getParamterType()) %></td><td><%= html(parameters[i].getParameterValue()) %></td></tr>
<%    } %>
</table>
<%
    } catch (Exception e) {
%>
<h3><font color="#FF0000">Provider <%= html(detail) %>: <%= html(e.getMessage()) %></font></h3>
<%
    }
%>
<p><a href="/vscantest/Provider.jsp">All providers</a></p>
<%
  }
%>
</body>
</html>
