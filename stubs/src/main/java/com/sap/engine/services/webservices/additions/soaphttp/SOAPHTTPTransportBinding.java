/*
 * Stand-in for the web-services runtime of the application server engine: the SOAP over HTTP
 * binding of a call: the message and the HTTP transport it came over.
 */
package com.sap.engine.services.webservices.additions.soaphttp;

import com.sap.engine.interfaces.webservices.runtime.RawMessage;
import com.sap.engine.interfaces.webservices.runtime.Transport;
import com.sap.engine.interfaces.webservices.runtime.TransportBinding;

public class SOAPHTTPTransportBinding implements TransportBinding {

  private final InternalSOAPMessage message;
  private final Transport transport;

  public SOAPHTTPTransportBinding(InternalSOAPMessage message, Transport transport) {
    this.message = message;
    this.transport = transport;
  }

  public RawMessage getRawMessage() {
    return message;
  }

  public Transport getTransport() {
    return transport;
  }
}
