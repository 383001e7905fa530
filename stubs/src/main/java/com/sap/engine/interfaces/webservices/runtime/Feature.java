/*
 * Stand-in for the web-services runtime of the application server engine: a feature (by its name URI)
 * with its configuration.
 */
package com.sap.engine.interfaces.webservices.runtime;

public interface Feature {

  String getFeatureName();

  Config getConfiguration();
}
