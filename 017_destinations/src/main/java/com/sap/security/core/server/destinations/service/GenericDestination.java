/*
 * Implements Destination by keeping every attribute in one Properties object. The name sits under
 * NAME_PROPERTY and the LCR publish flag under LCR_PUBLISH, and each accessor traces its entry and
 * exit through a logging Location that is fetched lazily. setDestinationProperties swaps in the
 * caller's Properties instance, so later calls to setName or publishToLCR write into that
 * instance. init only traces and changes no state.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.tc.logging.Location;

import java.util.Properties;

public class GenericDestination implements Destination
{
	static final long serialVersionUID = 1712734539799321582L;
        
    /**
     * Static, so all instances share it; it stays null until the first getLocation call looks it
     * up.
     */
    static transient Location _LOCATION = null;
    
    private final Location getLocation()
    {
        if(_LOCATION == null)
        {
         // The null check runs outside the lock, and the lock is the instance rather than the
         // class, so concurrent first calls may each perform the lookup and assignment.
         synchronized(this)
         {
          _LOCATION = Location.getLocation(GenericDestination.class);
         }
        }
        return _LOCATION;
    };
    
    /**
     * Starts empty, so getName returns "" and isPublishedToLCR returns false until values are set.
     */
    private Properties destinationProperties = new Properties();
    
    public static final String NAME_PROPERTY = "destination.NAME";
    public static final String LCR_PUBLISH = "LCR.PUBLISH";
        
    public Properties getDestinationProperties()
    {
        final String method = "getDestinationProperties";
        getLocation().entering(method);
        getLocation().exiting();
        return destinationProperties;
    }

    public String getName()
    {
        final String method = "getName";
        getLocation().entering(method);
        // A missing name yields "" rather than null.
        String name = destinationProperties.getProperty(NAME_PROPERTY, "");
        getLocation().exiting(name);
        return name;
    }

    public void init(ApplicationServiceContext serviceContext, Properties initProperties)
    {
        final String method = "init";
        getLocation().entering(method);
        getLocation().exiting();
    }

    public void setDestinationProperties(Properties initProperties)
    {
        final String method = "setDestinationProperties";
        getLocation().entering(method);
        // Keeps the reference, not a copy, and the caller's object becomes the backing store. A
        // null argument makes every later getter or setter throw NullPointerException.
        destinationProperties = initProperties;
        getLocation().exiting();
    }

    public void setName(String name)
    {
        final String method = "setName";
        getLocation().entering(method, new Object[]{ name});
        destinationProperties.setProperty(NAME_PROPERTY, name);
        getLocation().exiting();
    }

    public boolean isPublishedToLCR()
    {
        final String method = "isPublishedToLCR";
        getLocation().entering(method);
        String value = destinationProperties.getProperty(LCR_PUBLISH, "false");
        // Case-insensitive match: "TRUE" or "True" gives true, while any other text, such as "yes"
        // or "1", gives false.
        boolean booleanValue = value.toLowerCase().equals("true");
        getLocation().exiting(new Boolean(booleanValue));
        return booleanValue;
    }

    public void publishToLCR(boolean publish)
    {
        final String method = "publishToLCR";
        getLocation().entering(method, new Object[]{ new Boolean(publish)});
        // Concatenation stores "true" or "false", which isPublishedToLCR reads back.
        destinationProperties.setProperty(LCR_PUBLISH, ""+publish);
        getLocation().exiting();
    }
}
