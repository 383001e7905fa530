package com.sap.security.core.server.destinations.api;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;

/**
 * Top-Level API for Destination Service API.
 * You can use the JNDI-key to find the interface, if getInterface is not possible.
 */
public interface DestinationService {

  /**
   * Public JNDI-key, under this this interface is bound to JNDI.
   * If this interface is used by other components, do not use this JNDI binding.
   */
  public static final String JNDI_KEY = "tc~sec~destinations~service";
  /**
   * Private JNDI-key, under this this interface is bound to JNDI.
   * If this interface is used by applications, do not use this JNDI binding.
   */
  static final String JNDI_KEY_LOCAL = "tc~sec~destinations~service~local";

  /**
   * Get destination object by name.
   * @param type Type of the decsired destination.
   * @param name Name of the desired destination.
   * @return The desired destination.
   */
  public abstract Destination getDestination(String type, String name) throws DestinationException, RemoteException;




  /**
   * Creates a new destination object without persisting it.
   *
   * @param type Type of the destination.
   * @param data Custom properties.
   * @return A new destination instance.
   */
  public abstract Destination createDestination(String type, Object data) throws DestinationException, RemoteException;

  /**
   * Get all known types of destinations
   * @return The list of known types.
   */
  public abstract List getDestinationTypes();

  /**
   * Get all names of a destination type.
   * @param type Name of destination type.
   * @return List of Strings with all destination names.
   */
  public abstract List getDestinationNames(String type) throws DestinationException, RemoteException;

  /**
   * Returns <code>true</code> if a destination already exists in the landscape.
   *
   * @param type Type of the destination.
   * @param name Name of the destination.
   * @return <code>true</code> if a destination of the given type listens to the given name.
   */
  public abstract boolean existsDestination(String type, String name);

  /**
   * Creates a new destination object of the given type. Use createDestination (String, Object) instead.
   * @param type
   * @return Destination
   */
  public abstract Destination createDestination(String type) throws DestinationException, RemoteException;



  /**
   * Update an existing destination.
   * @param type Type of Destination
   * @param destination The destination to update.
   */
  public abstract void updateDestination(String type, Destination destination) throws DestinationException, RemoteException;


  /**
   * Make new destination persistent.
   * @param type Type of destination.
   * @param destination The destination to store.
   */
  public abstract void storeDestination(String type, Destination destination) throws DestinationException, RemoteException;



  /**
   * Remove Destination.
   * @param type Type of desination.
   * @param name Name of destination to be removed.
   */
  public abstract void removeDestination(String type, String name) throws DestinationException, RemoteException;


  /**
   * Retrieve a mapping of all keystoreview names and decription.
   * The method returns a mapping from keystore view name (key)
   * to keystore description value.
   * @return Mapping keystore view name -> description
   */
  public abstract Hashtable getKeystoreViews() throws DestinationException, RemoteException;

  /**
   * Retrieve meta data of destination object.
   *
   * @param type Type of destination.
   * @param data For future usage. pass null.
   * @return Metadat in a String[] encoded form.
   */
  public abstract Object getUIMetaData(String type, Object data) throws DestinationException, RemoteException;


  /**
   * Ping this destination. This operation must not change the contents of this
   * destination. Know side effects: Ping may connect RFC destinations to back-end.
   *
   * @return The result of this ping operation. Never null.
   *
   * @exception DestinationException Ping is not supported when SSO2 is configured for destination.
   */
  public abstract PingResult ping(String type, String name) throws DestinationException, RemoteException;

}
