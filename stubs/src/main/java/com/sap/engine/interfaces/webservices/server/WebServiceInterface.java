/*
 * Stand-in for the web-services runtime of the application server engine: the interface the web
 * services service registers as "webservices"; protocols register their factories by name.
 */
package com.sap.engine.interfaces.webservices.server;

import com.sap.engine.interfaces.webservices.runtime.component.ClientProtocolFactory;
import com.sap.engine.interfaces.webservices.runtime.component.ProtocolFactory;

public interface WebServiceInterface {

  void registerProtocolFactory(String protocolName, ProtocolFactory factory);

  void unregisterProtocolFactory(String protocolName);

  void registerClientProtocolFactory(String protocolName, ClientProtocolFactory factory);

  void unregisterClientProtocolFactory(String protocolName);
}
