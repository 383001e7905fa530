/*
 * Stand-in for the web-services runtime of the application server engine: the binding that carries
 * the message of the call.
 */
package com.sap.engine.interfaces.webservices.runtime;

public interface TransportBinding {

  RawMessage getRawMessage() throws TransportBindingException;
}
