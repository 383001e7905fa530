/*
 * Stand-in for the web-services runtime of the application server engine: the SOAP message of a
 * call as the SOAP/HTTP binding holds it: envelope, body and the header elements, which a
 * protocol may replace.
 */
package com.sap.engine.services.webservices.additions.soaphttp;

import com.sap.engine.interfaces.webservices.runtime.RawMessage;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InternalSOAPMessage implements RawMessage {

  public static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

  private Element envelope;
  private Element body;
  private ArrayList headers = new ArrayList();

  /** Takes the envelope apart: header entries into the header list, and the body. */
  public InternalSOAPMessage(Element envelope) {
    this.envelope = envelope;
    for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && SOAP_ENV_NS.equals(n.getNamespaceURI())) {
        if ("Header".equals(n.getLocalName())) {
          NodeList entries = n.getChildNodes();
          for (int i = 0; i < entries.getLength(); i++) {
            if (entries.item(i) instanceof Element) {
              headers.add(entries.item(i));
            }
          }
        } else if ("Body".equals(n.getLocalName())) {
          body = (Element) n;
        }
      }
    }
  }

  public Element getSoapEnvelope() {
    return envelope;
  }

  public Element getSoapBody() {
    return body;
  }

  /** The live list of header entries; what is removed here is not sent. */
  public ArrayList getHeaders() {
    return headers;
  }

  /** Replaces the header entries by these. */
  public void setHeaders(Element[] newHeaders) {
    headers.clear();
    for (int i = 0; i < newHeaders.length; i++) {
      headers.add(newHeaders[i]);
    }
  }
}
