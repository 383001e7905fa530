/*
 * Stand-in for the web-services client runtime of the application server engine (proxies and
 * their protocol chain): the SOAP message of a proxy call as the protocols see it.
 */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

import org.w3c.dom.Document;

public interface AbstractMessage {

  /** The SOAP envelope document; protocols may change it before it is sent or read. */
  Document getSOAPDocument();
}
