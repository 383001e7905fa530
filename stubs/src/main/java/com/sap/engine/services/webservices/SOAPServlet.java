/*
 * Stand-in for the HTTP entry of the web-services runtime of the application server engine: a
 * SOAP 1.1 request POSTed to .../VENDOR/APPLICATION/NAME runs through the web service's protocol
 * chain (WebServicesRuntime.invoke); the response envelope is sent back, with status 500 when it
 * is a SOAP fault.
 */
package com.sap.engine.services.webservices;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class SOAPServlet extends HttpServlet {

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = request.getPathInfo() == null ? "" : request.getPathInfo();
    int last = path.lastIndexOf('/');
    try {
      WebServicesRuntime runtime = (WebServicesRuntime) new InitialContext().lookup("webservices");
      Document answer;
      if (last <= 0) {
        answer = WebServicesRuntime.fault(WebServicesRuntime.SOAP_ENV_NS, "Client", "No web service " + path);
      } else {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document soap = factory.newDocumentBuilder().parse(request.getInputStream());
        answer = runtime.invoke(path.substring(1, last), path.substring(last + 1), soap, request);
      }
      boolean fault = answer.getElementsByTagNameNS(WebServicesRuntime.SOAP_ENV_NS, "Fault").getLength() > 0;
      response.setStatus(fault ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_OK);
      response.setContentType("text/xml; charset=UTF-8");
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(response.getOutputStream()));
    } catch (Exception e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.toString());
    }
  }
}
