/*
 * Stand-in for the web-services runtime of the application server engine: an exception thrown by a
 * protocol that the runtime turns into a SOAP fault with this code, code namespace, string and actor.
 */
package com.sap.engine.interfaces.webservices.runtime.soaphttp;

public interface ISoapFaultException {

  String _getFaultCode();

  String _getFaultCodeNS();

  String _getFaultString();

  String _getFaultStringLang();

  String _getFaultActor();
}
