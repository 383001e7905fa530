/*
 * Stand-in for the web-services runtime of the application server engine: a web service being deployed.
 */
package com.sap.engine.interfaces.webservices.server.deploy.ws;

public interface WSContext {

  SEIContext[] getSEIContexts();
}
