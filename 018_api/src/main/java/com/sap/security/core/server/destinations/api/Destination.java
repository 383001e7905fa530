package com.sap.security.core.server.destinations.api;

import java.io.Serializable;
import java.util.Properties;

/**
 * This is the base interface for all destination types.
 * 
 * @see com.sap.security.core.server.destinations.api.CIMDestination
 * @see com.sap.security.core.server.destinations.api.HTTPDestination
 * @see com.sap.security.core.server.destinations.api.WSConsumerDestination
 * @see com.sap.security.core.server.destinations.api.WSProviderDestination
 * 
 */
public interface Destination extends Serializable {

    /**
     * (Re)initializes this <code>Destination</code> with the specified key-value pairs.
     * 
     * @param keyValuePairs This properties object holds key-value pairs used to initialize this <code>Destination</code>.
     * 
     * @deprecated This is an internal method. Please do not use this method, but the specialized methods of the
     *             concrete destination.
     */
    @Deprecated
    public void setDestinationProperties(Properties keyValuePairs);
    
    /**
     * Initializes this destination with the given properties on behalf of the given sender user.
     * Both parameters are typed loosely, so implementations must check and cast them themselves.
     * Unlike setDestinationProperties, this method is not marked deprecated.
     */
    public void init(Object senderUser, Properties modifiedProperties);

    /**
     * Get key-value pairs from this <code>Destination</code>.
     * 
     * @return Properties object containing key-value pairs.
     * 
     * @deprecated This is only used for generic transport.
     */
    @Deprecated
    public Properties getDestinationProperties();

    /**
     * Get the name of this <code>Destination</code>.
     * 
     * @return The name of this <code>Destination</code>.
     */
    public String getName();

    /**
     * Changes the name of this <code>Destination</code>.
     * 
     * @param name The new name of this <code>Destination</code>.
     */
    public void setName(String name);

    /**
    * Returns if Destination should be published to LCR.
    * @return true for destination exports to LCR
    */
    public boolean isPublishedToLCR();

    /**
    * Mark Destination to be published to LCR.
    */
    public void publishToLCR(boolean flag);

}
