/*
 * Stand-in for the web-services runtime of the application server engine: an operation of a web
 * service with its configured features.
 */
package com.sap.engine.interfaces.webservices.runtime;

public interface OperationDefinition {

  String getOperationName();

  String getJavaOperationName();

  Feature[] getFeatures();

  /** The feature of this name, or null. */
  Feature getFeature(String featureName);
}
