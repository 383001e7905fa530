package com.sap.security.core.server.destinations.api;

/**
 * Common base interface for web service destinations.
 * 
 * 
 */
public interface WebServiceDestination extends Destination {

}
