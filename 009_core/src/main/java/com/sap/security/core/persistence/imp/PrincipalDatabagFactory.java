package com.sap.security.core.persistence.imp;

import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.notification.IPersistenceNotificationListener;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class represents a factory of principal databags and its methods can be
 * only by the ume api
 */
public class PrincipalDatabagFactory {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/PrincipalDatabagFactory.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    /**
     * This is the registry of one factory per client id. Writes to it happen only in the
     * synchronized static methods of this class.
     */
    private static IPersistenceMap mPersistenceManagers = new PersistenceMap();

    /**
     * Trace location.
     */
    private static IUMTrace mTrace;

    static {
        mTrace = InternalUMFactory.getTrace(PrincipalDatabagFactory.VERSIONSTRING);
    }

    /**
     * Gets a list of all PrincipalDatabagFactories
     */
    public static synchronized Set getAllFactories() throws PersistenceException {
        // This returns the live entry view of the registry, not a copy. Iterating it while
        // getInstance or reInitialize registers a client can fail.
        return mPersistenceManagers.entrySet();
    }

    /**
     * Returns the principal databag factory instance for the current client.
     * First determines current client. If a factory for this client is
     * registered, this is returned, otherwise a new one is registered and
     * returned
     */
    public static IPrincipalDatabagFactory getInstance() throws PersistenceException {

        String client = null;
        try {
            client = InternalUMFactory.getClient();
        }
        catch (UMException umce) {
            throw new PersistenceException(umce);
        }

        // This is an unsynchronized fast path. On a miss, the synchronized getInstance(client)
        // checks the registry again, so two racing callers still share one instance.
        IPrincipalDatabagFactory result = (IPrincipalDatabagFactory) mPersistenceManagers.get(client);

        if (result != null)
            return result;

        return getInstance(client);
    }

    /**
     * Reinitializes the principal databag instance for the current client.
     */
    public static synchronized IPrincipalDatabagFactory reInitialize() throws PersistenceException {
        String client = null;
        try {
            client = InternalUMFactory.getClient();
        }
        catch (UMException umce) {
            throw new PersistenceException(umce);
        }
        return reInitialize(client);
    }

    /**
     * Reinitializes the principal databag instance for the given client.
     */
    public static synchronized IPrincipalDatabagFactory reInitialize(String client) throws PersistenceException {
        // The replacement is fully built before the old instance is looked up. If building it
        // fails, the registry keeps the old instance unchanged.
        IPrincipalDatabagFactory newInstance = newInstance(client);
        IPrincipalDatabagFactory existingInstance = (IPrincipalDatabagFactory) mPersistenceManagers.get(client);
        if (existingInstance != null) {
            // Data sources and listeners that were added at runtime would otherwise be lost,
            // because newInstance only reads the configured files.
            IPersistenceCollection addedDataSources = existingInstance.getAddedDataSources();
            if (addedDataSources != null) {
                Iterator iter = addedDataSources.iterator();
                while (iter.hasNext())
                    newInstance.addDataSource((IDataSource) iter.next());
            }
            IPersistenceCollection registeredNotificationListeners = existingInstance.getRegisteredNotificationListeners();
            if (registeredNotificationListeners != null) {
                Iterator iter = registeredNotificationListeners.iterator();
                while (iter.hasNext())
                    newInstance.registerPersistenceNotificationListener((IPersistenceNotificationListener) iter.next());
            }
        }
        mPersistenceManagers.put(client, newInstance);
        return newInstance;
    }

    /**
     * Returns the principal databag factory instance for the given client. If
     * a factory for this client is already registered, this is returned,
     * otherwise a new one is registered and returned
     */
    public static synchronized IPrincipalDatabagFactory getInstance(String client) throws PersistenceException {
        IPrincipalDatabagFactory clientInstance = (IPrincipalDatabagFactory) mPersistenceManagers.get(client);
        if (clientInstance == null) {
            clientInstance = newInstance(client);
            mPersistenceManagers.put(client, clientInstance);
        }
        return clientInstance;

    }

    /**
     * Creates a new instance for the given client. It reads the property
     * "ume.persistence.data_source_configuration" and creates the
     * PrincipalDatabagFactoryInstance based on the property string. The
     * property should point to the configuration file that will be used for
     * creating the data source.
     * 
     * <pre>
     * Example: ume.persistence.data_source_configuration =
     * userAdmin_data_source.properties
     * </pre>
     * 
     * If this property isn't set, a PersistenceException is thrown.
     */
    public static synchronized IPrincipalDatabagFactory newInstance(String client) throws PersistenceException {

        IPrincipalDatabagFactory newInstance = null;
        String configurationFile = UMFactory.getProperties().get("ume.persistence.data_source_configuration",
                                                                 null);

        if (mTrace.beInfo())
            mTrace.infoT("getInstance",
                         ("ume.persistence.data_source_configuration = " + configurationFile));

        // The property may list several files separated by commas. Blank entries such as
        // "a.properties, ,b.properties" are skipped.
        if (configurationFile != null && !configurationFile.equals("")) {
            StringTokenizer strt = new StringTokenizer(configurationFile, ",", false);
            // The array is sized by the token count, so each skipped blank entry leaves a trailing
            // null slot that is passed to the factory instance.
            InputStream[] streams = new InputStream[strt.countTokens()];
            int counter = 0;
            while (strt.hasMoreTokens()) {
                String currentFile = strt.nextToken().trim();
                if (!currentFile.equals("")) {
                    InputStream stream = UMFactory.getProperties().
                            getInputStream(currentFile);
                    if (stream == null)
                        throw new PersistenceException("Data source configuration file \"" +
                                                       currentFile + "\" does not exist.");
                    IPersistenceMap map = new PersistenceMap();
                    // Each file is run through the template processor with the current client id
                    // as its only variable.
                    map.put("client", client);
                    try {
                        streams[counter] = Util.processTemplate(stream, map);
                        counter++;
                    }
                    catch (Exception e) {
                        throw new PersistenceException(e);
                    }
                }
            }
            newInstance = new PrincipalDatabagFactoryInstance(streams);

            // A constructor never returns null, so this test always passes and the else branch
            // cannot be reached.
            if (newInstance != null) {
                // The roles data source is added only when the client reports itself inactive. An
                // empty roles property adds nothing, while a property naming a missing file fails
                // the whole initialization.
                if (!newInstance.isUMEClientActive()) {
                    String roleAdapter = UMFactory.getProperties().get("ume.persistence.ume_roles_data_source_configuration",
                                                                       "");
                    if (!"".equals(roleAdapter)) {
                        InputStream stream = UMFactory.getProperties().
                                getInputStream(roleAdapter);
                        if (stream == null)
                            throw new PersistenceException("Data source configuration file \"" +
                                                           roleAdapter + "\" does not exist.");
                        newInstance.addDataSource(stream);
                    }
                }
            }

            else
                throw new PersistenceException("Initialization with configuration \"" +
                                               configurationFile +
                                               "\" failed. PrincipalDatabagFactory is not initialized!");
        }
        else
            throw new PersistenceException("Parameter ume.persistence.data_source_configuration cannot be read from the properties file");

        return newInstance;

    }
}
