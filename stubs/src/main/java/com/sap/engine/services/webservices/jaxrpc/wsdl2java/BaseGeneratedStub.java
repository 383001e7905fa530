/*
 * Stand-in for the web-services client runtime of the application server engine (proxies and
 * their protocol chain): a proxy (port) that sends SOAP 1.1 requests over HTTP (java.net) to its
 * endpoint. Each call passes the request through the handleRequest of its protocols, and the
 * response through their handleResponse (handleFault for a SOAP fault). The call context holds
 * "featureConfig" (the proxy's features: authentication, session, Destination, RuntimeInfo) and
 * "transportInterface" (the HTTP transport of the call).
 */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

import com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding.HTTPTransportInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class BaseGeneratedStub {

  public static final String AUTHENTICATION_FEATURE = "http://www.sap.com/webas/630/soap/features/authentication";
  public static final String SESSION_FEATURE = "http://www.sap.com/webas/630/soap/features/session/";

  private final PropertyContext callContext = new PropertyContext();
  private final ProtocolList globalProtocols;
  private String endpoint;

  /**
   * @param endpoint URL of the web service
   * @param runtimeInformation names of the deployed proxy, or null for a standalone proxy
   */
  public BaseGeneratedStub(String endpoint, RuntimeInformation runtimeInformation) {
    this.endpoint = endpoint;
    PropertyContext featureConfig = callContext.getSubContext("featureConfig");
    featureConfig.getSubContext(AUTHENTICATION_FEATURE).setProperty("AuthenticationMethod", "None");
    featureConfig.setProperty("RuntimeInfo", runtimeInformation);
    globalProtocols = new ProtocolList(featureConfig);
  }

  public ProtocolList _getGlobalProtocols() {
    return globalProtocols;
  }

  /** The features of this proxy (authentication, session, "Destination", "RuntimeInfo"). */
  public PropertyContext _getFeatureConfig() {
    return callContext.getSubContext("featureConfig");
  }

  /**
   * Sends the SOAP envelope and returns the response envelope (a SOAP fault included).
   */
  public Document _invoke(final Document request) throws ClientProtocolException, IOException {
    HTTPTransport transport = new HTTPTransport(endpoint);
    callContext.setProperty("transportInterface", transport);
    AbstractProtocol[] protocols = globalProtocols.toArray();
    AbstractMessage requestMessage = new AbstractMessage() {
      public Document getSOAPDocument() {
        return request;
      }
    };
    for (int i = 0; i < protocols.length; i++) {
      protocols[i].handleRequest(requestMessage, callContext);
    }
    endpoint = transport.endpoint;
    final Document response = transport.send(request, callContext.getSubContext("featureConfig"));
    AbstractMessage responseMessage = new AbstractMessage() {
      public Document getSOAPDocument() {
        return response;
      }
    };
    boolean fault = response.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault").getLength() > 0;
    for (int i = protocols.length - 1; i >= 0; i--) {
      if (fault) {
        protocols[i].handleFault(responseMessage, callContext);
      } else {
        protocols[i].handleResponse(responseMessage, callContext);
      }
    }
    return response;
  }

  /** The HTTP transport of one call. */
  static class HTTPTransport implements HTTPTransportInterface {
    String endpoint;
    final Hashtable headers = new Hashtable();

    HTTPTransport(String endpoint) {
      this.endpoint = endpoint;
    }

    public Enumeration listHeaders() {
      return headers.keys();
    }

    public void setHeader(String name, String value) {
      headers.put(name, value);
    }

    public void setEndpoint(String url) {
      this.endpoint = url;
    }

    Document send(Document request, PropertyContext featureConfig) throws IOException, ClientProtocolException {
      HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
      connection.setRequestProperty("SOAPAction", "\"\"");
      PropertyContext authentication = featureConfig.getSubContext(AUTHENTICATION_FEATURE);
      Object user = authentication.getProperty("AuthenticationCredentialUser");
      if ("BasicAuth".equals(authentication.getProperty("AuthenticationMethod")) && user != null) {
        Object password = authentication.getProperty("AuthenticationCredentialPassword");
        String credentials = user + ":" + (password == null ? "" : password);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
      }
      PropertyContext session = featureConfig.getSubContext(SESSION_FEATURE);
      Object cookie = session.getProperty("SessionCoockie");
      if (cookie != null) {
        connection.setRequestProperty("Cookie", (String) cookie);
      }
      for (Enumeration e = headers.keys(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        connection.setRequestProperty(name, (String) headers.get(name));
      }
      try {
        OutputStream out = connection.getOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(out));
        out.close();
        int status = connection.getResponseCode();
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null && "yes".equals(session.getProperty("maintainSession"))) {
          session.setProperty("SessionCoockie", setCookie.split(";")[0]);
        }
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
          throw new ClientProtocolException("HTTP " + status + " from " + endpoint);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
          body.write(buffer, 0, n);
        }
        in.close();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
          return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body.toByteArray()));
        } catch (Exception e) {
          throw new ClientProtocolException("HTTP " + status + " from " + endpoint + ": no SOAP response (" + e.getMessage() + ")");
        }
      } catch (javax.xml.transform.TransformerException e) {
        throw new ClientProtocolException(e.toString());
      } finally {
        connection.disconnect();
      }
    }
  }
}
