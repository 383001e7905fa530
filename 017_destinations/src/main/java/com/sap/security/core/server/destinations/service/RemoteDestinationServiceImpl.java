package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.core.server.destinations.api.ConfigurationException;

import java.rmi.RemoteException;

import javax.naming.Context;

/**
 * Remote variant of the destination service, which adds the option to turn authorization checks on
 * or off.
 */
public class RemoteDestinationServiceImpl extends DestinationServiceImpl implements RemoteDestinationServiceWrapperInterface {
    
    
    /**
     * Service constructor with standard context and app context.
     * 
     * @param ctx                               the standard naming context.
     * @param applicationServiceContext         the application service context.
     * @throws ConfigurationException           on configuration errors.
     * @throws java.rmi.RemoteException         if the service cannot be instantiated.
     */
    public RemoteDestinationServiceImpl(Context ctx, ApplicationServiceContext applicationServiceContext) throws ConfigurationException, RemoteException {
        super(ctx, applicationServiceContext);
    }
    
    
    // overloaded constructor        
    public RemoteDestinationServiceImpl(Context ctx, ApplicationServiceContext applicationServiceContext, boolean enableAuthorizationCheck) throws ConfigurationException, RemoteException {
        super(ctx, applicationServiceContext);
        // Authorization checking is set only after the parent constructor has finished; the other
        // constructor leaves the parent's setting unchanged.
        this.setEnableAuthorizationCheck(enableAuthorizationCheck);
    }
    
    
}
