package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.mw.jco.JCO;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationMessage;
import com.sap.security.core.server.destinations.api.PingResult;
import com.sap.security.core.server.destinations.api.RFCDestination;
import com.sap.security.core.server.destinations.io.ConfigurationManagerStorage;
import com.sap.security.core.server.destinations.io.StorageInterface;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.util.Properties;

/**
 * Factory for destinations of type "RFC"; their configuration is stored in the RFC storage
 * context.
 */
public class RFCDestinationProviderFactory extends AbstractDestinationProviderFactory {
    
    ApplicationServiceContext applicationServiceContext;
    ConfigurationManagerStorage storage;
    
    
    // location and category for logging and tracing
    final static Location LOCATION = Location.getLocation((RFCDestinationProviderFactory.rfcFactoryClass == null ? (RFCDestinationProviderFactory.rfcFactoryClass = loadClass("com.sap.security.core.server.destinations.service.RFCDestinationProviderFactory")) : RFCDestinationProviderFactory.rfcFactoryClass));
    final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "destinations");
    
    
    /**
     * RFCDestinationProviderFactory default contructor.
     */
    public RFCDestinationProviderFactory() {
        super();
    }
    
    
    /**
     * This method is invoked from the setup procedure.
     *
     * @param applicationServiceContext             the application service context.
     * @param configurationStorage                  the configuration storage for this factory.
     */
    void init(ApplicationServiceContext applicationServiceContext, StorageInterface configurationStorage) {
        this.applicationServiceContext = applicationServiceContext;
        // A new storage is always created here, so the configurationStorage argument is not used.
        storage = new ConfigurationManagerStorage();
        Properties initProperties = new Properties();
        initProperties.setProperty("storage.context", "RFC");
        // jco.client.passwd is named as a secure property so that the storage handles the password
        // apart from the plain settings.
        initProperties.setProperty("secure.properties", "jco.client.passwd");
        storage.init(applicationServiceContext, initProperties);
    }
    
    
    /**
     * Returns the destination type for this factory. This type must
     * be unique.
     *
     * @return      the destination type of this factory.
     */
    public String getType() {
        return "RFC";
    }
    
    
    /**
     * This method allows to get further information onto the destination provider factory.
     * If "editor" is passed as argument, the factory returns the name of the editor - panel
     * for this destination; for any other argument it returns null.
     *
     * @param   arg                  the argument to the factory to return the information.
     * @return                       the ui relevant information.
     * @throws  DestinationException if the ui meta data cannot be returned.
     */
    public Object getUIMetaData(Object arg) throws DestinationException {
        // "editor" is compared with equals, so a null argument returns null without throwing.
        if ("editor".equals(arg)) {
            return "com.sap.security.core.server.destinations.gui.RFCDestinationPanel";
        }
        return null;
    }
    
    
    /**
     * Creates a non persistent destination.
     *
     * @return      the non persistent destination.
     */
    public Destination createDestination() {
        RFCDestinationImpl dst = new RFCDestinationImpl();
        // The destination is initialised with empty properties, so only the defaults from init
        // apply.
        dst.init(applicationServiceContext, new Properties());
        return dst;
    }
    
    
    /**
     * Creates a non persistent destination from the given data.
     * @param data          the destinationproperties.
     * @return              the non persistent destination.
     */
    public Destination createDestination(Object data) {
        RFCDestinationImpl dst = new RFCDestinationImpl();
        // Data that is not a Properties object gives back a destination on which init was never
        // called, so it has no defaults.
        if (data instanceof Properties) {
            // init runs before the data is applied so that the defaults exist first and the given
            // data can then replace them.
            dst.init(applicationServiceContext, new Properties());
            dst.setDestinationProperties((Properties)data);
        }
        return dst;
    }
    
    
    /**
     * Returns the configuration storage used by this factory.
     * 
     * @return      the configuration storage used by this factory.
     */
    public StorageInterface getDestinationStorage() {
        return storage;
    }
    
    
    /**
     * Pings the destination to the server to detect whether the destination is
     * configured right. If you cannot ping the destination with this method,
     * you will not be able to use this destination to connect to its destination.
     *
     * @param destinationName                 the destination name to be pinged.
     * @return                                the ping result.
     * @throws  DestinationException          if the destination cannot be pinged.
     */
    public PingResult ping(String destinationName) throws DestinationException {
        Properties destinationProperties = null;
        // get the properties from the configuration...
        try {
            destinationProperties = getDestinationStorage().get(destinationName);
        } catch (Exception ex) {
            IDMessage message = DestinationMessage.ID0006_DESTINATION_PING_EXCEPTION.create(ex.getMessage());
            throw new DestinationException(message, ex);
        }
        // check the authentication type...
        if ("CURRENT_USER".equals(destinationProperties.getProperty("AUTHENTICATION_MODE"))) {
            IDMessage message = DestinationMessage.ID0007_DESTINATION_PING_SSO2_EXCEPTION.create();
            throw new DestinationException(message, null);
        }
        // try to connect to the system...
        try {
            Destination dst = this.createDestination(destinationProperties);
            Properties jcoProperties = ((RFCDestination)dst).getJCoProperties();
            // Properties stored under "authentication.sso2" are not passed to the client here, so
            // the ping connects with the configured credentials only.
            JCO.Client client = JCO.createClient(jcoProperties);
            client.connect();
            // get the user...
            JCO.Attributes attr = client.getAttributes();
            String user = attr.getUser();
            String systemID = attr.getSystemID();
            String resultMessage = null;
            // check if a user was provided to the connect or not...
            if ("".equals(user)) {
                resultMessage = "Successfully connected to system " + systemID;
            } else {
                resultMessage = "Successfully connected to system " + systemID + " as user " + user;
            }
            // create a result object...
            PingResult pingResult = new PingResultImpl(resultMessage);
            // disconnect the client...
            client.disconnect();
            // return the result...
            return pingResult;
        } catch (Exception ex) {
            IDMessage message = DestinationMessage.ID0006_DESTINATION_PING_EXCEPTION.create(ex.getMessage());
            throw new DestinationException(message, ex);
        }
    }
    
    
    /* resolves a class by name for the cached class reference */
    static Class loadClass (String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            // A missing class is thrown as an Error, so callers that only catch Exception will not
            // catch it.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    } /*loadClass()*/
    
    static Class rfcFactoryClass;
    
}
