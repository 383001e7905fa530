/*
 * Stand-in for the web-services runtime of the application server engine: the call: target operation,
 * application, web service, configuration and the message in its transport binding.
 */
package com.sap.engine.interfaces.webservices.runtime;

public interface RuntimeContext {

  /** The operation the message was dispatched to, or null when it could not be determined. */
  OperationDefinition getOperation() throws OperationNotFoundException;

  String getTargetApplicationName();

  String getWebServiceName();

  String getConfigurationName();

  /** The name of the security policy (policy configuration) of the web service. */
  String getSecurityPolicy();

  TransportBinding getRuntimeTransportBinding() throws TransportBindingException;
}
