package com.sap.security.core.server.destinations.api;

/**
 * CIM Destination.
 * 
 */
public interface CIMDestination extends Destination {

}
