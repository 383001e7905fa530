package com.sap.security.core.server.destinations.api;

import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

/**
 * Static entry point for obtaining a DestinationService. Every lookup is delegated to a single
 * DestinationServiceLocatorI that must be registered through setDestinationServiceLocatorImpl
 * before either getter is called.
 */
public class DestinationServiceLocator {
    
    /**
     * Stays null until an implementation is registered. While it is null, both getters throw a
     * DestinationException with message ID0051 rather than returning null.
     */
    private static DestinationServiceLocatorI dstServiceLocatorImpl = null;
    
    private static final Location LOCATION = Location.getLocation(DestinationServiceLocator.class);
    private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "destinations");


    /**
     * Get Destination Service for privileged operation.
     * 
     * @return The Destination Service.
     * @throws DestinationException if no implementation has been set.
     */
    public static DestinationService getPrivilegedInstance() throws DestinationException{
    	String method = "getPrivilegedInstance";
        LOCATION.entering(method);
        try {
            // This null check has to run before the delegate is used, so an unregistered locator
            // surfaces as a logged DestinationException instead of a NullPointerException.
            if (dstServiceLocatorImpl == null) {
                IDMessage msg = DestinationServiceLocatorMessage.ID0051_INSTANCE_NOT_INITIALIZED_ERROR.create();
                DestinationException ex = new DestinationException(msg, null);
                LOCATION.throwing(ex);
                throw ex;
            }
            return dstServiceLocatorImpl.getPrivilegedInstance();
        } finally {
            // Runs on the normal path and on the throw path alike, so every entering trace is
            // matched by an exiting trace.
            LOCATION.exiting();
        }
    }





    /**
     * Get Destination Service for operations, which require current user to have permissions.
     * 
     * @return The Destination Service.
     * @throws DestinationException if no implementation has been set.
     */
    public static DestinationService getInstance() throws DestinationException {
    	String method = "getInstance";
        LOCATION.entering(method);
        try {
            if (dstServiceLocatorImpl == null) {
                IDMessage msg = DestinationServiceLocatorMessage.ID0051_INSTANCE_NOT_INITIALIZED_ERROR.create();
                DestinationException ex = new DestinationException(msg, null);
                LOCATION.throwing(ex);
                throw ex;
            }
            // Unlike getPrivilegedInstance, this delegates to the variant whose operations require
            // the current user to hold the permissions.
            return dstServiceLocatorImpl.getInstance();
        } finally {
            LOCATION.exiting();
        }
    }

    
    /**
     * Sets the Implementation that should be used by <code>DestinationServiceLocator</code>
     * to implement the methods.
     * 
     *@param locatorImpl 
     */
    public static void setDestinationServiceLocatorImpl(DestinationServiceLocatorI locatorImpl) {
        // Replaces any earlier implementation without a check. Passing null makes both getters
        // fail again with ID0051.
        dstServiceLocatorImpl = locatorImpl;
    }  
}
