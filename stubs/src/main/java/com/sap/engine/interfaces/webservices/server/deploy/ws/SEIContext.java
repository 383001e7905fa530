/*
 * Stand-in for the web-services runtime of the application server engine: one service endpoint
 * interface of a web service: its configuration name and operations.
 */
package com.sap.engine.interfaces.webservices.server.deploy.ws;

import com.sap.engine.interfaces.webservices.runtime.OperationDefinition;

public interface SEIContext {

  String getConfigurationName();

  OperationDefinition[] getOperations();
}
