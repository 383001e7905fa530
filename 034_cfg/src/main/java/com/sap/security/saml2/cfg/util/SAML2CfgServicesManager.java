/*
 * Keeps one lazily created manager that hands out the SAML2 configuration services (security
 * checker, keystore, configuration storage, HTTP destinations) by their interface type. On first
 * access the manager registers file-based storage, keystore and security-checker adapters. The
 * static fields remember those instances so unregisterCfg can later remove the same objects.
 * Lookups pass the service interface plus a pair of candidate adapter class names to the inherited
 * instantiateService. Registration and removal go through the inherited registerServiceAdapter and
 * unregisterServiceAdapter, keyed by interface class, while instantiateClass and
 * getAdapterInstances supply reflective creation and the per-interface instance map as protected
 * members.
 */
package com.sap.security.saml2.cfg.util;

import com.sap.security.saml2.cfg.interfaces.services.HTTPDestinationService;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgKeystoreService;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgSecurityChecker;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgStorage;
import com.sap.security.saml2.cfg.ljsadapters.SAML2CfgKeystoreServiceLJSAdapter;
import com.sap.security.saml2.cfg.ljsadapters.SAML2CfgSecurityCheckerLJSAdapter;
import com.sap.security.saml2.cfg.ljsadapters.filestorage.SAML2CfgFileStorageAdapter;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ServicesManagerBase;
import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Services manager for SAML2 configuration.
 *
 */
public final class SAML2CfgServicesManager extends SAML2ServicesManagerBase {
    /**
     * Fully qualified adapter class names, one NW and one LJS variant per service; they are only
     * passed around as strings, so the compiler does not check that these classes exist or have
     * been renamed.
     */
    private static final String CFG_SECURITY_CHECKER_NW_ADAPTER = "com.sap.security.saml2.cfg.nwadapters.SAML2CfgSecurityCheckerNWAdapter"; //$NON-NLS-1$
    private static final String CFG_SECURITY_CHECKER_LJS_ADAPTER = "com.sap.security.saml2.cfg.ljsadapters.SAML2CfgSecurityCheckerLJSAdapter"; //$NON-NLS-1$
    private static final String CFG_KEYSTORE_SERVICE_NW_ADAPTER = "com.sap.security.saml2.cfg.nwadapters.SAML2CfgKeystoreServiceNWAdapter"; //$NON-NLS-1$
    private static final String CFG_KEYSTORE_SERVICE_LJS_ADAPTER = "com.sap.security.saml2.cfg.ljsadapters.SAML2CfgKeystoreServiceLJSAdapter"; //$NON-NLS-1$
    private static final String CFG_STORAGE_NW_ADAPTER = "com.sap.security.saml2.cfg.nwadapters.SAML2CfgStorageNWAdapter"; //$NON-NLS-1$
    private static final String CFG_STORAGE_LJS_ADAPTER = "com.sap.security.saml2.cfg.ljsadapters.filestorage.SAML2CfgFileStorageAdapter"; //$NON-NLS-1$
    private static final String HTTP_DESTINATIONS_NW_ADAPTER = "com.sap.security.saml2.cfg.nwadapters.HTTPDestinationServiceNWAdapter"; //$NON-NLS-1$
    private static final String HTTP_DESTINATIONS_LJS_ADAPTER = "com.sap.security.saml2.cfg.ljsadapters.HTTPDestinationServiceLJSAdapter"; //$NON-NLS-1$

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(SAML2CfgServicesManager.class);

    /**
     * Adapters created by registerCfg, held statically so unregisterCfg can pass back the very
     * same objects; null means never created or already removed.
     */
    private static SAML2CfgFileStorageAdapter adapter;
    private static SAML2CfgKeystoreServiceLJSAdapter keyService;
    private static SAML2CfgSecurityCheckerLJSAdapter secChecker;

    /**
     * Per-manager map from service interface class to adapter object, handed out unchanged by
     * getAdapterInstances.
     */
    private final Map<Class, Object> adapterInstances = new HashMap<Class, Object>();

    /**
     * Set by the first getInstance call and never reset by the code here.
     */
    private static SAML2CfgServicesManager INSTANCE = null;

    /**
     * Returns service instance.
     *
     * @return service instance.
     */
    public static SAML2CfgServicesManager getInstance() {
        if (INSTANCE == null) {
            // INSTANCE is assigned before registerCfg runs, so the getInstance calls inside
            // registerCfg find a non-null field and return this same object instead of recursing
            // endlessly.
            INSTANCE = new SAML2CfgServicesManager();
            INSTANCE.registerCfg();
        }
        return INSTANCE;
    }

    /**
     * Constructor.
     */
    private SAML2CfgServicesManager() {
        // Prevent instanciation from the outside
    }

    /**
     * Register configuration objects.
     */
    private void registerCfg() {
        // All three registrations share one try block: if, for example, creating the keystore
        // adapter throws, the storage adapter stays registered and the security checker is never
        // created. The error is only logged at debug level, so getInstance still returns normally.
        try {
            // Register configuration storage
            adapter = new SAML2CfgFileStorageAdapter();
            SAML2CfgServicesManager.getInstance().registerCfgStorage(adapter);

            // Register configuration certificate storage
            keyService = new SAML2CfgKeystoreServiceLJSAdapter();
            SAML2CfgServicesManager.getInstance().registerCfgKeystoreService(keyService);

            // Register configuration security checker
            secChecker = new SAML2CfgSecurityCheckerLJSAdapter();
            SAML2CfgServicesManager.getInstance().registerCfgSecurityChecker(secChecker);
        } catch (Exception e) {
            logger.debug("Exception occurred while registering configuration objects in " //$NON-NLS-1$
                + this.getClass(), e);
        }
    }

    /**
     * Unregister configuration objects.
     *
     * @throws Exception in case of issues.
     */
    public void unregisterCfg() throws Exception {
        // Unregister configuration storage
        if (adapter != null) {
            // Each block checks its field first, so a service whose field is null is skipped;
            // nulling the field afterwards makes a repeated unregisterCfg call do nothing for it.
            SAML2CfgServicesManager.getInstance().unregisterCfgStorage(adapter);
            adapter = null;
        }

        // Unregister configuration certificate storage
        if (keyService != null) {
            SAML2CfgServicesManager.getInstance().unregisterCfgKeystoreService(keyService);
            keyService = null;
        }

        // Unregister configuration security checker
        if (secChecker != null) {
            SAML2CfgServicesManager.getInstance().unregisterCfgSecurityChecker(secChecker);
            secChecker = null;
        }
    }

    /**
     * @param className of the adapter to register.
     * @return an instance of the adapter.
     */
    protected Object instantiateClass(String className) throws InstantiationException, IllegalAccessException,
        ClassNotFoundException {
        // Loads the class by its fully qualified name and calls its public no-argument
        // constructor. A class absent from the classpath raises ClassNotFoundException, and a
        // missing or inaccessible constructor raises InstantiationException or
        // IllegalAccessException.
        return Class.forName(className).newInstance();
    }

    /**
     * @return a data structure containing the instances of the adapters for the different services.
     */
    protected Map<Class, Object> getAdapterInstances() {
        // Returns the live field, not a copy, so entries a caller adds or removes are seen by this
        // manager.
        return adapterInstances;
    }

    /**
     * @return an instance of the Security Checker for certificates.
     * @throws SAML2ServiceInstantiationException in case of issues.
     */
    public SAML2CfgSecurityChecker getCfgSecurityCheckerInstance() throws SAML2ServiceInstantiationException {
        // Candidate names are passed NW adapter first, LJS adapter second; a returned object that
        // does not implement the interface fails the cast with ClassCastException.
        return (SAML2CfgSecurityChecker) instantiateService(SAML2CfgSecurityChecker.class, new String[] {
            CFG_SECURITY_CHECKER_NW_ADAPTER, CFG_SECURITY_CHECKER_LJS_ADAPTER}
            );
    }

    /**
     * @return an instance of the certificate storage service.
     * @throws SAML2ServiceInstantiationException in case of issues.
     */
    public SAML2CfgKeystoreService getCfgKeystoreServiceInstance() throws SAML2ServiceInstantiationException {
        return (SAML2CfgKeystoreService) instantiateService(SAML2CfgKeystoreService.class, new String[] {
            CFG_KEYSTORE_SERVICE_NW_ADAPTER, CFG_KEYSTORE_SERVICE_LJS_ADAPTER}
            );
    }

    /**
     * Same pattern for configuration storage; the LJS candidate here is the file storage adapter
     * class that registerCfg also creates and registers directly.
     */
    public SAML2CfgStorage getCfgStorageInstance() throws SAML2ServiceInstantiationException {
        return (SAML2CfgStorage) instantiateService(SAML2CfgStorage.class, new String[] {
            CFG_STORAGE_NW_ADAPTER, CFG_STORAGE_LJS_ADAPTER}
        );
    }

    /**
     * registerCfg creates no HTTP destination adapter; registerHTTPDestinationService is the shown
     * way to register one.
     */
    public HTTPDestinationService getHTTPDestinationServiceInstance() throws SAML2ServiceInstantiationException {
        return (HTTPDestinationService) instantiateService(HTTPDestinationService.class, new String[] {
            HTTP_DESTINATIONS_NW_ADAPTER, HTTP_DESTINATIONS_LJS_ADAPTER}
        );
    }

    /**
     * @param adapterInstance to be registered.
     * @throws SAML2Exception in case of issues.
     */
    public void registerCfgSecurityChecker(SAML2CfgSecurityChecker adapterInstance) throws SAML2Exception {
        // Uses the SAML2CfgSecurityChecker interface class as the key, matching the key that
        // getCfgSecurityCheckerInstance asks for.
        registerServiceAdapter(SAML2CfgSecurityChecker.class, adapterInstance);
    }

    /**
     * @param adapterInstance to be registered.
     * @throws SAML2Exception in case of issues.
     */
    public void registerCfgKeystoreService(SAML2CfgKeystoreService adapterInstance) throws SAML2Exception {
        registerServiceAdapter(SAML2CfgKeystoreService.class, adapterInstance);
    }

    public void registerCfgStorage(SAML2CfgStorage adapterInstance) throws SAML2Exception {
        registerServiceAdapter(SAML2CfgStorage.class, adapterInstance);
    }

    public void registerHTTPDestinationService(HTTPDestinationService adapterInstance) throws SAML2Exception {
        registerServiceAdapter(HTTPDestinationService.class, adapterInstance);
    }

    /**
     * @param adapterInstance to be unregistered.
     */
    public void unregisterCfgSecurityChecker(SAML2CfgSecurityChecker adapterInstance) {
        // Passes both the interface key and the instance; unregisterCfg relies on this by handing
        // back the exact object it registered.
        unregisterServiceAdapter(SAML2CfgSecurityChecker.class, adapterInstance);
    }

    /**
     * @param adapterInstance to be unregistered.
     */
    public void unregisterCfgKeystoreService(SAML2CfgKeystoreService adapterInstance) {
        unregisterServiceAdapter(SAML2CfgKeystoreService.class, adapterInstance);
    }

    public void unregisterCfgStorage(SAML2CfgStorage adapterInstance) {
        unregisterServiceAdapter(SAML2CfgStorage.class, adapterInstance);
    }

    public void unregisterHTTPDestinationService(HTTPDestinationService adapterInstance) {
        unregisterServiceAdapter(HTTPDestinationService.class, adapterInstance);
    }
}
