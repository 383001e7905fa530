package com.sap.security.core.server.ws.service;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationService;

import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Management view of the web service security service: keystore aliases, destinations and, through
 * the inherited interface, policy configuration.
 */
public interface WSSecurityManagementInterface extends ManagementInterface, PolicyInfoManagerInterface {

    /**
     * Retrieve a fresh list of private key aliases from the keystore.
     */
    Hashtable getKeystorePrivateKeyAliases() throws RemoteException;

    /**
     * Retrieve a fresh list of certificate aliases from the keystore.
     */
    Hashtable getKeystoreCertificateAliases() throws RemoteException;

    /**
     * Get a destination
     * 
     * @param name
     *            Destination name
     * @param type
     *            Type of the destination
     * @return Destination
     * @throws DestinationException
     */
    Destination getDestinationByName(String name, String type) throws DestinationException, RemoteException;

    /**
     * @param oldName
     *            The current name of the Destination.
     * @param oldTypeName
     *            The current type of the Destination.
     * @param newDestination
     *            The new Destination.
     * @throws DestinationException
     */
    void updateDestination(String oldName, String oldTypeName, Destination newDestination)
            throws DestinationException, RemoteException;

    /**
     * Get the destination service instance
     */
    DestinationService getDestinationService();
}
