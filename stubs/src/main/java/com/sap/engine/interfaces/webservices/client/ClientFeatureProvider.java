/*
 * Stand-in for the web-services client runtime of the application server engine: a protocol of
 * the client protocol chain of a proxy, named, with the features it implements.
 */
package com.sap.engine.interfaces.webservices.client;

public interface ClientFeatureProvider {

  String getName();

  String[] getFeatures();
}
