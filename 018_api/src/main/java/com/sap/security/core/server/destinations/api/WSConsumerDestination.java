package com.sap.security.core.server.destinations.api;

/**
 * WSConsumer Destination.
 * 
 */
public interface WSConsumerDestination extends Destination {

    /**
     * Id of the WS Consumer destination.
     */
    public static final String DESTINATION_TYPE = "WSConsumer";

}
