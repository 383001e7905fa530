/*
 * Stand-in for the web-services runtime of the application server engine: a protocol in the server-side
 * protocol chain; the runtime stand-in (WebServicesRuntime) calls handleRequest before the endpoint,
 * handleResponse after it and handleFault when it failed.
 */
package com.sap.engine.interfaces.webservices.runtime;

public interface Protocol {

  Config getRequiredFeatures();

  String getProtocolName();

  void init();

  boolean handleRequest(ProtocolContext context) throws ProtocolException;

  boolean handleResponse(ProtocolContext context) throws ProtocolException;

  boolean handleFault(ProtocolContext context) throws ProtocolException;
}
