/*
 * Stand-in for the web-services runtime of the application server engine: what a protocol sees of one call.
 */
package com.sap.engine.interfaces.webservices.runtime;

public interface ProtocolContext {

  RuntimeContext getRuntimeContext();

  /** The feature of this name configured for the whole web service, or null. */
  Feature getGlobalFeature(String featureName);
}
