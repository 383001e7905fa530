/*
 * Implements P4Destination on a Properties object and builds the JNDI environment that
 * P4DestinationProviderFactory.ping passes to InitialContext. The name is kept under
 * "destination.name". LCR publishing is always off, publishToLCR ignores its argument, and init
 * does nothing.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.core.server.destinations.api.P4Destination;

import java.util.Properties;

import javax.naming.Context;

public class P4DestinationImpl implements P4Destination
{
    Properties destinationProperties;
    
    public P4DestinationImpl()
    {
        destinationProperties = new Properties();
    }
    
    public void setDestinationProperties(Properties destinationProperties)
    {
        // Keeps the caller's object, not a copy.
        this.destinationProperties = destinationProperties;
    }
    public void init(ApplicationServiceContext serviceContext, Properties initProperties)
    {
            
    }
    public Properties getDestinationProperties()
    {
        return destinationProperties;
    }
    
    public String getName()
    {
        // Returns null when no name is set, unlike GenericDestination, which returns "".
        return destinationProperties.getProperty("destination.name");
    }
    
    public void setName(String name)
    {
        destinationProperties.setProperty("destination.name", name);
    }
    
    public boolean isPublishedToLCR()
    {
        return false;
    }
    
    public void publishToLCR(boolean publish)
    {
        
    }    
    
    public Properties getConnectionProperties()
    {
        // Built fresh on each call, so changes to it do not reach the stored properties.
        Properties connectionProperties = new Properties();
        // Set mandatory properties
        connectionProperties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
        
        // Uses an empty string when no provider URL is stored.
        connectionProperties.setProperty(Context.PROVIDER_URL, destinationProperties.getProperty(Context.PROVIDER_URL,""));
        
        // Principal and credentials are copied only in CONFIGURED_USER mode, which is also assumed
        // when the key is missing. Any other mode, such as CURRENT_USER, leaves both out.
        if ( destinationProperties.getProperty("AUTHENTICATION_MODE", "CONFIGURED_USER").equals("CONFIGURED_USER") )
        {
            connectionProperties.setProperty(Context.SECURITY_PRINCIPAL, destinationProperties.getProperty(Context.SECURITY_PRINCIPAL,""));
            connectionProperties.setProperty(Context.SECURITY_CREDENTIALS, destinationProperties.getProperty(Context.SECURITY_CREDENTIALS,""));
        }
        
        // SSL is the default, so a missing key still adds TransportLayerQueue=ssl. For example,
        // properties holding only a provider URL yield the factory, that URL, an empty principal
        // and credentials, ssl and force_remote.
        if ( destinationProperties.getProperty("TRANSPORT_MODE", "SSL").equals("SSL") )
        {
            connectionProperties.setProperty("TransportLayerQueue", "ssl");
        }
        
        // always force a remote connection
        connectionProperties.setProperty("force_remote", "true");
        
        return connectionProperties;
    }
    
}
