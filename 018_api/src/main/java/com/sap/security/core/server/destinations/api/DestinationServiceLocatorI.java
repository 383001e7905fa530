package com.sap.security.core.server.destinations.api;

/**
 * Contract for the object registered with DestinationServiceLocator. Each method backs the static
 * getter of the same name, which calls it only after confirming an implementation is set.
 */
public interface DestinationServiceLocatorI {
    
    /**
     * {@link com.sap.security.core.server.destinations.api.DestinationServiceLocator#getPrivilegedInstance()}
     * 
     * @return The Destination Service.
     */
    public DestinationService getPrivilegedInstance() throws DestinationException;
    
    /**
     * {@link com.sap.security.core.server.destinations.api.DestinationServiceLocator#getInstance()}
     * 
     * @return The Destination Service.
     */
    public DestinationService getInstance() throws DestinationException;
}
