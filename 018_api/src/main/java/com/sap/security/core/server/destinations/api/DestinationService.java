package com.sap.security.core.server.destinations.api;

import com.sap.security.core.server.destinations.api.dynamictype.creation.DestinationTypeManager;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;

/**
 * The interface <code>DestinationService</code> provides methods for creating and managing destinations.
 * 
 */
public interface DestinationService {
    
    /**
     * The location in the JNDI tree where this object is registered.
     */
    public static final String JNDI_KEY = "tc~sec~destinations~service";
    
    /**
     * The location in the JNDI tree where the local instance is registered.
     */
    public static final String JNDI_KEY_LOCAL = "tc~sec~destinations~service~local";

    /**
     * Maximum length of destination names.
     */
    public static final int DESTINATION_NAME_MAX_LENGTH = 256;

    /**
     * Returns a <code>Destination</code> instance that was already created.
     * 
     * @param destinationType Type of the destination to retrieve.
     * @param destinationName The name of the destination.
     * 
     * @return an object of type <code>Destination</code>
     * 
     * @throws <code>DestinationException</code> if called from unprivileged context.<br>
     *         <code>RemoteException</code> if a participating systems cannot be contacted
     * 
     * 
     * @see com.sap.security.core.server.destinations.api.CIMDestination
     * @see com.sap.security.core.server.destinations.api.HTTPDestination
     * @see com.sap.security.core.server.destinations.api.WSConsumerDestination
     * @see com.sap.security.core.server.destinations.api.WSProviderDestination
     */
    public Destination getDestination(String destinationType, String destinationName) throws DestinationException, RemoteException;
    
    
    /**
     * Creates a new <code>Destination</code> with specified destination properties.
     * 
     * (Re)ininitialization with specified properties may also be done later using method
     * {@link com.sap.security.core.server.destinations.api.Destination#setDestinationProperties}.
     * 
     * @param destinationType Type of the destination to create.
     * @param kvPairs Key-value pairs used to (re)init the destination.
     * 
     * @return An object of type <code>Destination</code>.
     * 
     * @throws <code>DestinationException</code> If the user is not privileged to create this destination type.<br>
     *         <code>RemoteException</code> if a participating system cannot be contacted
     */
    public Destination createDestination(String destinationType, Object kvPairs) throws DestinationException, RemoteException;
    

    /**
     * Returns available destination types in this landscape.
     * 
     * @return A list of strings that specifies the available destination types.
     */
    public List getDestinationTypes();


    /**
     * Returns a list of all available destinations of the given type.
     * 
     * @param destinationType Type of the destinations requested.
     * @return A list of strings with all available destination names
     * @throws <code>DestinationException</code>If the user is not allowed to see a list for this type.<br>
     *         <code>RemoteException</code> if a participating system cannot be contacted
     */
    public List getDestinationNames(String destinationType) throws DestinationException, RemoteException;

    /**
     * Returns <code>true</code> if a destination already exists in the landscape.
     * 
     * @param destinationType Type of the destination.
     * @param destinationName Name of the destination.
     * 
     * @return <code>true</code> if a destination of the given type listens to the given name.
     */
    public boolean existsDestination(String destinationType, String destinationName);
    
    /**
     * Creates an empty (uninitialized) destination of the specified type.
     * 
     * <p>
     * This method may be used to create a destination in the UI without name. The
     * name must be set to the destination using the {@link com.sap.security.core.server.destinations.api.Destination#setName} method
     * of the <code>Destination</code> instance. The calling code has to make sure
     * that the destination gets initialized properly before it is stored.
     * </p>
     * 
     * @param destinationType Type of the destination to create.
     * @return An uninitialized object of type <code>Destination</code>.
     * @throws <code>DestinationException</code>if the user is not allowed to create destination of that type.<br/>
     *         <code>RemoteException</code> if a participating system cannot be contacted
     * 
     *  @see com.sap.security.core.server.destinations.api.Destination#setDestinationProperties
     */
    public Destination createDestination(String destinationType) throws DestinationException, RemoteException;

    
    /**
     * Updates an existing <code>Destination</code>.
     * 
     * @param oldName Old name of a destination.
     * @param newDestination Updated destination.
     * @throws <code>DestinationException</code> if a destination already exists with that name.<br/>
     *         <code>RemoteException</code> if a participating system cannot be contacted
     * 
     */
    public void updateDestination(String oldName, Destination newDestination) throws DestinationException, RemoteException;
    
    /**
     * Stores a new <code>Destination</code>.
     * 
     * @param newName Name of a destination.
     * @param newDestination New destination.
     * 
     * @throws <code>DestinationException</code> if a destination already exists with that name.<br/>
     *         <code>RemoteException</code> if a participating system cannot be contacted
     * 
     */
    public void storeDestination(String newName, Destination newDestination) throws DestinationException, RemoteException;

    /**
     * Removes a <code>Destination</code>.
     * 
     * @param destinationType The type of the destination.
     * @param destinationName Name of the destination.
     * 
     * @throws <code>DestinationException</code> if a destination does not exist with that name.<br/>
     *         <code>RemoteException</code> if a participating system cannot be contacted
     * 
     */
    public void removeDestination(String destinationType, String destinationName) throws DestinationException, RemoteException;

    

    /**
     * Create and return a Hashtable containing all available keystore views. Used
     * for UIs that allow selections from a Hashtable.
     * 
     * @return the hashtable
     * @throws <code>RemoteException</code> if a participating system cannot be contacted
     */
    public Hashtable getKeystoreViews() throws DestinationException, RemoteException;

    /**
     * Get information on a destination.
     * 
     * @param destinationType The type of the destination.
     * @param destinationName The name of the destination.
     * @return An object containing additional information about the destination.
     * @throws <code>DestinationException</code> if a destination does not exist with that name.<br/>
     */
    public DestinationInformation getDestinationInformation(String destinationType, String destinationName)
        throws DestinationException;
    
    /**
     * Retrieves the data required to display the UI of the given service handler.
     * 
     * @param serviceHandler The service handler.
     * @param user The user data.
     * 
     * @return the UI data
     * @throws DestinationException 
     * @throws RemoteException 
     */
    public Object getUIMetaData(String serviceHandler, Object user) throws DestinationException, RemoteException;
    
    /**
     * Pings the primary target system of the destination.
     * 
     * @param dstType The type of the destination.
     * @param dstName The name of the destination.
     * 
     * @return A PingResult containing result information.
     */
    public PingResult ping(String dstType, String dstName) throws DestinationException, RemoteException;
    
    
    /**
     * Returns the destination type manager.
     * 
     * @throws DestinationException 
     */
    public DestinationTypeManager getDestinationTypeManager() throws DestinationException;
}
