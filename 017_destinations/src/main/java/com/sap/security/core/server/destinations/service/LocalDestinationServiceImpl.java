/*
 * Adds no behaviour of its own: the constructor hands both contexts to DestinationServiceImpl, and
 * implementing LocalDestinationServiceWrapperInterface lets one object serve as both the
 * destination service and a management interface.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.core.server.destinations.api.ConfigurationException;

import java.rmi.RemoteException;

import javax.naming.Context;

/**
 * Local destination service that also exposes the management interface.
 */
public class LocalDestinationServiceImpl extends DestinationServiceImpl implements LocalDestinationServiceWrapperInterface
{
    public LocalDestinationServiceImpl(Context ctx, ApplicationServiceContext applicationServiceContext) throws ConfigurationException, RemoteException
    {
    	super(ctx, applicationServiceContext);
    }
}
