package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.PingResult;
import com.sap.security.core.server.destinations.io.StorageInterface;

/**
 * This class can be extended by a developer in order to create a new
 * DestinatinoProviderFactory. An implementation of this class is able to create
 * Destination objects of a given type. The type must be returned in the
 * getType() method.  
 * @see com.sap.security.core.server.destinations.api.Destination
 */
public abstract class AbstractDestinationProviderFactory
{
    /**
     * returns the type of the DestinationProviderFactory.
     */
    public abstract String getType();
    
    /**
     * Is called during startup by the service framework.
     * context indicates the classloader which is used during instatiation of the DestinatinoProviderFactory
     * dstStorage is used for accessing the Destination repository.
     */     
    abstract void init (ApplicationServiceContext context, StorageInterface dstStorage) throws DestinationException;

    /**
     * 
     * Creates a UI Presentation Model for given properties of a certain
     * Destination type. This Model can be used to display the content of the
     * properties on a user interface. 
     */     
    public abstract Object getUIMetaData (Object properties) throws DestinationException;
    /**
     * Creates a Destination instance. This method is mainly used to create an
     * empty instance displayed to the user on the UI which then can be
     * configured using the UI and persisted using the save method of the
     * DestinationSaver. 
     */ 
    public abstract Destination createDestination () throws DestinationException;
    /**
     * The parameter properties contain all properties of a given
     * Destination object of a certain type. This method creates an instance of
     * this destination type. 
     */ 
    public abstract Destination createDestination (Object properties) throws DestinationException;
    /**
     * Retrieve the StorageInterface for accessing the Destination repository. 
     */ 
    public abstract StorageInterface getDestinationStorage ();
    /**
     * Called to test if a certain destination is reachable. 
     */ 
    abstract PingResult ping (String destinationName) throws DestinationException;
}
