/*
 * Serves the fixed type "P4" and keeps its destinations in a configuration-manager storage under
 * context "p4", with Context.SECURITY_CREDENTIALS marked as secure; it has no lock and no
 * migration. createDestination builds P4DestinationImpl objects. ping loads a stored destination,
 * refuses CURRENT_USER mode, then opens a JNDI InitialContext from the destination's connection
 * properties and lists the root. Call init before getDestinationStorage or ping, because the
 * storage is created there.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationMessage;
import com.sap.security.core.server.destinations.api.P4Destination;
import com.sap.security.core.server.destinations.api.PingResult;
import com.sap.security.core.server.destinations.io.ConfigurationManagerStorage;
import com.sap.security.core.server.destinations.io.StorageInterface;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;

public class P4DestinationProviderFactory extends AbstractDestinationProviderFactory 
{

	/**
	 * Set by init and passed to each new destination's init.
	 */
	ApplicationServiceContext applicationServiceContext;

    ConfigurationManagerStorage storage;

    final static Location LOCATION = Location.getLocation(P4DestinationProviderFactory.class);
    final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "destinations");

    /**
     * Each call replaces the storage with a new one.
     */
    void init(ApplicationServiceContext applicationServiceContext, StorageInterface configurationStorage)
    {
        this.applicationServiceContext=applicationServiceContext;
    
        storage = new ConfigurationManagerStorage();
        Properties initProperties = new Properties();
        initProperties.setProperty("storage.context", "p4");
        initProperties.setProperty("secure.properties", Context.SECURITY_CREDENTIALS);
        storage.init(applicationServiceContext, initProperties);
    }
    
    public String getType()
    {
        return "P4";
    }
    public Object getUIMetaData(Object data) throws DestinationException
    {
        if ("editor".equals(data))
        {
			return "com.sap.security.core.server.destinations.gui.P4DestinationPanel";
        }
        return null;
    }
    /**
     * Unlike the HTTP factory, init runs here even though no data is given.
     */
    public Destination createDestination() 
    {
    	P4DestinationImpl dst = new P4DestinationImpl();
    	dst.init(this.applicationServiceContext, new Properties());
    	return dst;
    }
    /**
     * For data that is not Properties, including null, an empty destination is returned without
     * init.
     */
    public Destination createDestination(Object data) 
    {
       	P4DestinationImpl dst = new P4DestinationImpl();
    	if (data instanceof Properties)
    	{
    		dst.init(this.applicationServiceContext, new Properties());
			dst.setDestinationProperties((Properties)data);
    	}
    	return dst;
    }
        
    public StorageInterface getDestinationStorage()
    {
        return storage;
    }
    
    /**
     * Any storage or connection error comes out as DestinationException ID0006; CURRENT_USER mode
     * gives ID0007 before any connection is tried.
     */
    public PingResult ping(String destinationName) throws DestinationException
    {
        Properties destinationProperties = null;
        PingResult pingResult;
        try
        {
            destinationProperties = getDestinationStorage().get(destinationName);
        }
        catch(Exception ex)
        {
        	IDMessage message = DestinationMessage.ID0006_DESTINATION_PING_EXCEPTION.create(ex.getMessage());        	
            throw new DestinationException(message, ex);
        }
        // A missing mode gives null, which fails this check, so the ping goes ahead, and
        // getConnectionProperties treats the missing mode as CONFIGURED_USER. CURRENT_USER is
        // refused because in that mode no credentials would be sent.
        if ( "CURRENT_USER".equals(destinationProperties.getProperty("AUTHENTICATION_MODE")))
        {
        	IDMessage message = DestinationMessage.ID0007_DESTINATION_PING_SSO2_EXCEPTION.create();        	
            throw new DestinationException(message, null);
        }
        try 
        {
            P4Destination dst = (P4Destination)createDestination(destinationProperties);
            Properties connectionProperties = dst.getConnectionProperties();
            Context ctx = new InitialContext(connectionProperties);
            // list the root context as a simple ping
            NamingEnumeration namingEnum = ctx.list("/");
            while (namingEnum.hasMore())
            {
                namingEnum.next();
            }
            ctx.close();
            
            String message = null;
            message = "Successfully connected to system ";
            // The text is fixed and does not name the target system.
            pingResult = new PingResultImpl(message);
        }
        catch (Exception ex)
        {
        	IDMessage message = DestinationMessage.ID0006_DESTINATION_PING_EXCEPTION.create(ex.getMessage());        	
            throw new DestinationException(message, ex);
        }
        return pingResult;
    }
    
}
