package com.sap.security.core.server.ws.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.state.ManagementListener;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.interfaces.webservices.server.WebServiceInterface;
import com.sap.security.core.policy.PolicyInfoManagerImpl;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationService;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * This class implements the Web Services Security Management Interface.
 * <p>
 * The Web Services Security Management Interface provides access
 * to the policy configuration, to the keystore views and to the
 * destination service.
 */
public class WSSecurityManagementInterfaceImpl extends PolicyInfoManagerImpl implements WSSecurityManagementInterface, PolicyInfoManagerInterface {

    DestinationService dstService = null;
    WebServiceInterface wsInterface = null;
    ApplicationServiceContext serviceContext = null;
    KeystoreManager keystoreManager;

    // Constructor
    public WSSecurityManagementInterfaceImpl(ApplicationServiceContext serviceContext, WebServiceInterface wsInterface) throws com.sap.engine.frame.core.configuration.ConfigurationException, RemoteException, NamingException {

        // The service context is cast to ServiceContext only to reach the core configuration
        // handler that the policy superclass needs. It must be passed to super before any field is
        // set.
        super(((com.sap.engine.frame.ServiceContext)serviceContext).getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler());
        this.wsInterface = wsInterface;

        this.serviceContext = serviceContext;
        // Both services are looked up by their registry names. Either lookup may return null if
        // the service is not registered, which is why the getters below retry the lookup lazily.
        this.dstService = (DestinationService) ((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("tc~sec~destinations~service");        
        this.keystoreManager = (KeystoreManager) ((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("keystore");        
    }


    /**
     * Constructor<br>
     * Initializes the service interface.
     * @param javax.naming.Context ctx - naming context
     * @param com.sap.engine.frame.core.configuration.ConfigurationHandler configurationHandler - configuration handler
     * @exception com.sap.engine.frame.core.configuration.ConfigurationException
     * @exception java.rmi.RemoteException
     * @exception javax.naming.NamingException
     */
    public WSSecurityManagementInterfaceImpl(ConfigurationHandler configurationHandler, Context ctx) throws com.sap.engine.frame.core.configuration.ConfigurationException, RemoteException, NamingException {

        // This constructor never sets serviceContext. If a lookup below yields null, the lazy
        // re-lookups in the getters would dereference a null serviceContext.
        super(configurationHandler);
        // Both services are resolved through JNDI here rather than through the object registry.
        // The names must match the registry names used elsewhere in this class.
        this.keystoreManager = (KeystoreManager) ctx.lookup("keystore");        
        this.dstService = (DestinationService) ctx.lookup("tc~sec~destinations~service");
    }


    /**
     * Does nothing; management listeners are not registered.
     * 
     * @param com.sap.engine.frame.state.ManagementListener managementListener - management listener
     */
    public void registerManagementListener(ManagementListener managementListener) {
    }


    /**
     * Retrieve the key store views configured on the 
     * current server instance. The returned Hashtable is a map
     * of key store view names, with the list of their included
     * private keys aliases.
     *
     * @return Hashtable
     * @exception RemoteException
     */
    public Hashtable getKeystorePrivateKeyAliases() throws RemoteException {

        // Result maps each view name to a list of private key aliases. A view whose keystore
        // cannot be read still appears, with an empty list.
        Hashtable viewNameAliasNameHashtable = new Hashtable();
        
        // Unlike getKeystoreCertificateAliases, there is no lazy re-lookup here, so a null
        // keystoreManager fails immediately.
        String[] views = keystoreManager.getKeystoreViewAliases();
        for(int i=0; i<views.length; i++) {
            // The "securestorage" view is excluded case-insensitively, so "SecureStorage" is
            // skipped as well.
            if (!views[i].toLowerCase().equals("securestorage")) {
                List aliasList = new ArrayList();
                // The list is put into the map before it is filled, so entries added later show up
                // in the map. A failure midway leaves a partial list rather than removing the
                // view.
                viewNameAliasNameHashtable.put(views[i], aliasList);
        
                try {
        
                    // Any exception from loading or reading this view is swallowed, so one bad
                    // view does not stop the others from being listed.
                    java.security.KeyStore ks = keystoreManager.getKeystore(views[i]);
                    Enumeration e = ks.aliases();
                    while (e.hasMoreElements()) {
        
                        String aliasName = (String)e.nextElement();
                        // Only key entries are kept here. Trusted certificate entries are gathered
                        // by getKeystoreCertificateAliases instead.
                        boolean isKey = ks.isKeyEntry(aliasName);
                        if (isKey)
                            aliasList.add(aliasName);
                    }
                }
                catch(Exception ex) {
                }
            }
        }

        return viewNameAliasNameHashtable;
    }


    /**
     * Retrieve the list of aliases that refer to the trusted certificates
     * contained on each key store view.
     * The returned Hashtable is a map of key store view names, 
     * with the list of their contained trusted certificates.
     *
     * @return Hashtable
     * @exception RemoteException
     */
    public Hashtable getKeystoreCertificateAliases() throws RemoteException {

        Hashtable viewNameAliasNameHashtable = new Hashtable();
        
        // The keystore manager is fetched again if the constructor left it null. This needs
        // serviceContext, which only the first constructor sets.
        if (keystoreManager == null) {
           keystoreManager = 
            (KeystoreManager)((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("keystore");
        }
        String[] views = keystoreManager.getKeystoreViewAliases();
        for(int i=0; i<views.length; i++) {
            // This is the same case-insensitive exclusion of "securestorage" as for private keys.
            if (!views[i].toLowerCase().equals("securestorage")) {
                List aliasList = new ArrayList();
                viewNameAliasNameHashtable.put(views[i], aliasList);
        
                try {
        
                    java.security.KeyStore ks = keystoreManager.getKeystore(views[i]);
                    Enumeration e = ks.aliases();
                    while (e.hasMoreElements()) {
        
                        String aliasName = (String)e.nextElement();
                        // Only trusted certificate entries are collected here, so aliases of
                        // private key entries are left out.
                        boolean isCertificate = ks.isCertificateEntry(aliasName);
                        if (isCertificate)
                            aliasList.add(aliasName);
                    }
                }
                catch(Exception ex) {
                }
            }
        }

        return viewNameAliasNameHashtable;
    }


   /**
     * Retrieve the specified destination info from the
     * destination service.<br>
     *
     * @param String type - type of destination
     * @param String destinationName - name of destination
     * @return Destination -  the specified destination
     * @exception RemoteException
     * @exception DestinationException
     */
    public Destination getDestinationByName(String type, String destinationName) throws DestinationException, RemoteException {

       // The destination service is lazily re-resolved when it was not available at construction.
       // The registry name must match the one used in the constructors.
       if (dstService == null) {
           dstService = (DestinationService) ((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("tc~sec~destinations~service");        
       }
       return dstService.getDestination(type, destinationName);
    }   


    /**
     * Update the specified destination.<br>
     *
     * @param String name - name of destination
     * @param String type - type of destination
     * @param Destination destination - the destination's info
     * @exception RemoteException
     * @exception DestinationException
     */
    public void updateDestination(String name, String type, Destination destination) throws DestinationException, RemoteException {

       if (dstService == null) {
           dstService = (DestinationService) ((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("tc~sec~destinations~service");        
       }
       // The name parameter is not passed on, so the destination is identified by the Destination
       // object and the type alone.
       dstService.updateDestination(type, destination);
    }   


    /**
     * Retrieve the destination service.
     * 
     * @return DestinationService
     */
    public DestinationService getDestinationService() {

       // This returns null if the destination service is still not registered after the retry.
       if (dstService == null) {
           dstService = (DestinationService) ((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("tc~sec~destinations~service");        
       }
       return dstService;
    }
}
