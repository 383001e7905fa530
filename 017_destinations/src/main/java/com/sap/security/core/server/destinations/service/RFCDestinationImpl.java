package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.security.core.server.destinations.api.RFCDestination;
import com.sap.security.core.server.destinations.api.TicketDestination;
import com.sap.security.core.server.destinations.lib.RFCDestinationCore;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Destination for RFC connections whose authentication mode decides whether a logon ticket must be
 * supplied before connecting.
 */
public class RFCDestinationImpl extends RFCDestinationCore implements RFCDestination, TicketDestination {
    
    
    public RFCDestinationImpl() {
        super();
    }
    
    
    /**
     * 
     * @param serviceContext
     * @param initProperties
     */
    public void init(ApplicationServiceContext serviceContext, Properties initProperties) {
        // set the intial properties, if any
        Enumeration keyEnumeration = initProperties.keys();
        // Caller-supplied properties are copied first, so the fixed values set below always
        // override any entry with the same key.
        while (keyEnumeration.hasMoreElements()) {
            String key = (String)keyEnumeration.nextElement();
            destinationProperties.put(key, initProperties.get(key));
        }
        // assign custom properties...
        destinationProperties.put("AUTHENTICATION_MODE", "CONFIGURED_USER");
        // Every destination starts with a configured user and load balancing; a caller can only
        // change these afterwards, for example through setDestinationProperties.
        destinationProperties.put("CONNECTION_MODE", "LOAD_BALANCING");
        // assign some connection parameters...
        destinationProperties.put("jco.client.snc_mode", "0");
        // Falls back to an empty library name when the service state has no UI_DEFAULT_SNC_LIB
        // entry.
        destinationProperties.put("jco.client.snc_lib", ((ServiceContext)serviceContext).getServiceState().getProperty("UI_DEFAULT_SNC_LIB", ""));
        // configure the pool...
        destinationProperties.put("jco.destination.peak_limit", "10");
        // Pool sizing: up to 10 connections in total and 5 kept in the pool, with a wait of up to
        // 10000 ms (10 s) for a free client.
        destinationProperties.put("jco.destination.pool_capacity", "5");
        destinationProperties.put("jco.destination.max_get_client_time", "10000");
    }
    
    
    public boolean isPublishedToLCR() { // TODO: not implemented yet
        return false;
    }
    
    
    public void publishToLCR(boolean publishToLCR) { // TODO: not implemented yet
    }
    
    
    /**
     * Returns true, if a sso2 ogon ticket is required to 
     * connect to the system.
     */
    public boolean requireLogonTicket() {
        // check if a sso2 cookie is required...
        if ("CURRENT_USER".equals(destinationProperties.getProperty("AUTHENTICATION_MODE", "CONFIGURED_USER"))) {
            // Only the CURRENT_USER mode needs a logon ticket; a missing mode is treated as
            // CONFIGURED_USER and returns false.
            return true;
        }
        // no ticket required...
        return false;
    }
    
    
    /**
     * Returns true, if a sap assertion ticket is required to 
     * connect to the system.
     */
    public boolean requireAssertionTicket() {
        // check if an assertion ticket is required...
        if ("ASSERTION_TICKET".equals(destinationProperties.getProperty("AUTHENTICATION_MODE", "CONFIGURED_USER"))) {
            // Only the ASSERTION_TICKET mode needs an assertion ticket; a missing mode is treated
            // as CONFIGURED_USER.
            return true;
        }
        // no ticket required...
        return false;
    }
    
    
    /**
     * Sets the sso2 cookie to authenticate with.
     *
     * @param logonTicket      the logon ticket.
     */
    public void setLoginTicket(String logonTicket) {
        // A null ticket leaves any ticket that was stored earlier in place.
        if (logonTicket != null) {
            destinationProperties.setProperty("authentication.sso2", logonTicket);
            super.setLoginTicket(logonTicket);
        }
    }
    
    
    /**
     * Sets an SAP assertion ticket for this destination. The ticket is required only systems configured to use
     * an assertion ticket to authenticate users.
     *
     * @param assertionTicket
     */
    public void setAssertionTicket(String assertionTicket) {
        // TODO
    }
    
    
    /**
     * Returns the client of the destination.
     *
     * @return      the client of the destination.
     */
    public String getDestinationClient() {
        // get the client property...
        return destinationProperties.getProperty("jco.client.client", "");
    }
    
    
    /**
     * Returns the system id of the destination.
     *
     * @return      the system id of the destination.
     */
    public String getDestinationSID() {
        // get the system id property...
        return destinationProperties.getProperty("jco.client.r3name", "");
    }
    
    
}
