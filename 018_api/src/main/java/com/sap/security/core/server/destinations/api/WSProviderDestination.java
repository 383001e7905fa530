package com.sap.security.core.server.destinations.api;

/**
 * WSProvider Destination.
 * 
 */
public interface WSProviderDestination extends WebServiceDestination {

    /**
     * Id of the WS Provider destination.
     */
    public static final String DESTINATION_TYPE = "WSProvider";

}
