/*
 * Reads and edits SPNEGO realm settings kept as one flat key/value map loaded from SPNEGOStorage,
 * and manages the options of the SPNEGO login module in the active user store. Instance methods
 * work on the map loaded by the constructor. Each changing method checks the realm name, edits the
 * map through SPNEGOUtil, then writes the whole map back with storage.saveConfiguration. Static
 * methods look up login modules whose class name equals SPNEGO_LOGIN_MODULE_CLASS_NAME.
 * setLoginModuleOptions replaces their options, updates the user store, and then pushes the same
 * options into policy configurations that have no template.
 */
package com.sap.security.core.server.jaas.spnego.cfg;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.interfaces.security.AuthenticationContext;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.userstore.UserStoreFactory;
import com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration;
import com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration;
import com.sap.security.core.server.jaas.spnego.cfg.exception.SPNEGOConfigurationException;
import com.sap.security.core.server.jaas.spnego.cfg.server.RuntimeLoginModuleConfiguration;
import com.sap.security.core.server.jaas.spnego.cfg.server.RuntimeUserStoreConfiguration;
import com.sap.security.core.server.jaas.spnego.cfg.server.SPNEGOServerConfiguration;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.AppConfigurationEntry;

public class SPNEGOConfiguration {

    /**
     * The Class is looked up once through classForName and cached in locationClass. A missing
     * class surfaces as NoClassDefFoundError while the class initialises.
     */
    private static final Location LOCATION = Location.getLocation(SPNEGOConfiguration.locationClass == null ? (SPNEGOConfiguration.locationClass = classForName("com.sap.security.core.server.jaas.spnego.cfg.SPNEGOConfiguration")) : SPNEGOConfiguration.locationClass);


    /**
     * The storage singleton is shared by every instance and supplies both the load and the save of
     * the map.
     */
    private SPNEGOStorage storage = SPNEGOStorage.getInstance();
    /**
     * Realm keys in this map are the realm name plus a suffix, e.g. "corp.enabled". Every changing
     * method edits this same map in place before saving it.
     */
    private Map configuration;


    /**
     * Asks storage only whether the root configuration exists, without loading the map. The
     * ConfigurationException is traced but not chained into the thrown exception.
     */
    public static boolean exists() throws SPNEGOConfigurationException {

        boolean result = false;

        try {
            result = SPNEGOStorage.getInstance().existRootConfiguration();
        } catch (ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.DEBUG, "Could not get SPNEGO configuration. Reason: " + e.getMessage(), e);
            throw new SPNEGOConfigurationException("Could not get SPNEGO configuration.");
        }

        return result;
    }

    /**
     * Answers from the map loaded at construction, so realms saved by another instance afterwards
     * are not seen.
     */
    public boolean existsRealm(String realmName) throws SPNEGOConfigurationException {

        if (realmName == null || realmName.length() == 0) {
            throw new SPNEGOConfigurationException("Invalid input parameter provided for realm.");
        }

        return SPNEGOUtil.existsRealm(configuration, realmName);
    }

    /**
     * Returns the options of the first login module in the active user store whose class name
     * matches, or null when there is none.
     */
    public static Map getLoginModuleOptions() {
        UserStoreFactory usF = SPNEGOServerConfiguration.getUserStoreFactory();
        UserStoreConfiguration usC = usF.getActiveUserStore().getConfiguration();
        LoginModuleConfiguration[] lmCs = usC.getLoginModules();

        for (int i = 0; i < lmCs.length; ++i) {
            LoginModuleConfiguration lmC = lmCs[i];
            if (SPNEGOConstants.SPNEGO_LOGIN_MODULE_CLASS_NAME.equals(lmC.getLoginModuleClassName())) {
                Map options = lmC.getOptions();
                return options;
            }
        }

        return null;
    }

    /**
     * Copies the current options into a new Properties so the map returned by
     * getLoginModuleOptions is not edited. The boolean is stored as the string "true" or "false".
     * Nothing happens when the SPNEGO module is not configured.
     */
    public static void setLegacyCaseManual(boolean legacyCase) {
        Map options = getLoginModuleOptions();
        if (options == null) {
            return;
        }
        Properties options2 = new Properties();
        options2.putAll(options);
        options2.setProperty(SPNEGOConstants.OPTION_SPNEGO_LEGACY, "" + legacyCase);
        setLoginModuleOptions(options2);
    }

    /**
     * Builds a new array of the same length and replaces every matching entry, not just the first.
     * All other entries keep their position and object.
     */
    public static void setLoginModuleOptions(Map options) {

        UserStoreFactory usF = SPNEGOServerConfiguration.getUserStoreFactory();
        UserStoreConfiguration usCOld = usF.getActiveUserStore().getConfiguration();
        LoginModuleConfiguration[] lmCsOld = usCOld.getLoginModules();
        LoginModuleConfiguration[] lmCsNew = new LoginModuleConfiguration[lmCsOld.length];
        boolean found = false;

        for (int i = 0; i < lmCsOld.length; ++i) {
            LoginModuleConfiguration lmC = lmCsOld[i];
            if (SPNEGOConstants.SPNEGO_LOGIN_MODULE_CLASS_NAME.equals(lmC.getLoginModuleClassName())) {
                lmCsNew[i] = makeRuntimeLoginModuleConfiguration(lmC.getName(), lmC.getDescription(), lmC.getLoginModuleClassName(), options);
                found = true;
            } else {
                lmCsNew[i] = lmC;
            }
        }
        // With no SPNEGO module present, neither the user store nor any policy configuration is
        // touched.
        if (!found) {
            return;
        }

        RuntimeUserStoreConfiguration usCNew = new RuntimeUserStoreConfiguration(usCOld);
        usCNew.setLoginModules(lmCsNew);

        // The user store is updated before the policy configurations. A failure there ends the
        // call before any policy configuration is changed.
        usF.updateUserStore(usCNew, usF.getClass().getClassLoader());

        updatePolicyConfigurationsWithSPNEGO(options);

    }

    /**
     * Only name, description, class name and options carry over from the old entry. Control
     * constants and flag options are empty arrays, and the user store group option is an empty
     * string.
     */
    private static RuntimeLoginModuleConfiguration makeRuntimeLoginModuleConfiguration(String name, String description, String loginModuleClassName, Map options) {
        String[] controlConstants = new String[0];
        String[] flagOptions = new String[0];
        String userStoreGroupOption = "";

        RuntimeLoginModuleConfiguration ret = new RuntimeLoginModuleConfiguration(name, description, loginModuleClassName, options, controlConstants, flagOptions,
                userStoreGroupOption);

        return ret;
    }

    /**
     * Case-insensitive: "TRUE" counts as true. A missing module, a missing option or any other
     * value gives false.
     */
    public static boolean isLegacyCaseManual() {
        Map options = getLoginModuleOptions();
        if (options != null) {
            String legacy = (String) options.get(SPNEGOConstants.OPTION_SPNEGO_LEGACY);
            return SPNEGOConstants.TRUE.equalsIgnoreCase(legacy);
        } else {
            return false;
        }
    }

    /**
     * Reads a key kept from the older option-based configuration out of the current login module
     * options. Returns null when the module or the key is absent.
     */
    public static String getOldConfigurationPrincipals() {
        Map options = getLoginModuleOptions();
        if (options != null) {
            return (String) options.get(SPNEGOConstants.OLD_CONF_GSS_NAME);
        }
        return null;
    }

    /**
     * The three values may each be null when their option is absent; they are passed to
     * SPNEGOUtil.getUserMapping unchanged.
     */
    public static SPNEGOUserMapping getOldUserMapping() {
        Map options = getLoginModuleOptions();
        if (options != null) {
            String mode = (String) options.get(SPNEGOConstants.OLD_CONF_UID_RESOLUTION_MODE);

            String attribute = (String) options.get(SPNEGOConstants.OLD_CONF_UID_RESOLUTION_ATTR);
            String dn = (String) options.get(SPNEGOConstants.OLD_CONF_UID_RESOLUTION_DN);

            return SPNEGOUtil.getUserMapping(mode, attribute, dn);
        }
        return null;
    }


    /**
     * Loads the whole map once. Later reads and writes use this copy until a new instance is made.
     */
    public SPNEGOConfiguration() throws SPNEGOConfigurationException {

        try {
            configuration = storage.getConfiguration();
        } catch (ConfigurationException ce) {
            LOCATION.traceThrowableT(Severity.DEBUG, "Could not get SPNEGO configuration. Reason: " + ce.getMessage(), ce);
            throw new SPNEGOConfigurationException("Could not get SPNEGO configuration.");
        }
    }

    /**
     * options must be set before the load succeeds, because mergeLoginModuleOptions reads it right
     * after.
     */
    public SPNEGOConfiguration(Map lmOptions) throws SPNEGOConfigurationException {

        options = lmOptions;

        try {
            configuration = storage.getConfiguration();
        } catch (ConfigurationException ce) {
            LOCATION.traceThrowableT(Severity.DEBUG, "Could not get SPNEGO configuration. Reason: " + ce.getMessage(), ce);
            throw new SPNEGOConfigurationException("Could not get SPNEGO configuration.");
        }

        // Runs after the load, so option keys overwrite stored keys of the same name. The merge is
        // not saved here, but any later save writes the merged entries too.
        mergeLoginModuleOptions();
    }


    public Map getConfiguration() {
        return configuration;
    }

    /**
     * If getRealms fails, the error is logged and only the header line is returned.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("SPNEGO configuration: \n");

        try {
            List realms = getRealms();
            for (int i = 0; i < realms.size(); i++) {
                SPNEGORealm realm = (SPNEGORealm) realms.get(i);
                sb.append(realm.toString());
            }
        } catch (SPNEGOConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could get SPNEGO configuration.", e);
        }
        return sb.toString();
    }


    /**
     * Login module options passed to the second constructor; stays null with the no-argument
     * constructor.
     */
    private Map options;

    private void mergeLoginModuleOptions() {
        if (options == null || options.isEmpty()) {
            return;
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Database configuration [{0}] will be merged with login module options [{1}]", new Object[] { configuration, options });
        }

        // Entries are copied one by one into the loaded map. An option key such as "corp.enabled"
        // would make getRealms report a realm named "corp".
        Iterator iterator = options.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            configuration.put(entry.getKey(), entry.getValue());
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Login module options successfully merged with configuration. Merged configuration: [{0}]", new Object[] { configuration });
        }

    }


    /**
     * A null description becomes an empty string, and an existing name is rejected. The map is
     * changed before the save, so a failed save leaves the new realm in memory but not in storage.
     */
    public void addRealm(String realmName, String description) throws SPNEGOConfigurationException {
        if (realmName == null || realmName.length() == 0) {
            throw new SPNEGOConfigurationException("Invalid input parameter provided for realm.");
        }

        if (description == null) {
            description = "";
        }

        if (SPNEGOUtil.existsRealm(configuration, realmName)) {
            throw new SPNEGOConfigurationException("Realm [" + realmName + "] already exists.");
        }

        SPNEGOUtil.addRealm(configuration, realmName, description);

        try {
            storage.saveConfiguration(configuration);
        } catch (ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not save SPNego configuration.", e);
            throw new SPNEGOConfigurationException("Could not save SPNego configuration. Reason: " + e.getMessage());
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Realm [{0}] successfully added.", new Object[] { realmName });
        }
    }

    /**
     * Only updates an existing realm; new realms go through addRealm. Any exception from
     * SPNEGOUtil.saveRealm is wrapped with the realm name.
     */
    public void saveRealm(SPNEGORealm realm) throws SPNEGOConfigurationException {

        if (realm == null) {
            throw new SPNEGOConfigurationException("Invalid input parameter provided for realm.");
        }

        if (!SPNEGOUtil.existsRealm(configuration, realm.getName())) {
            throw new SPNEGOConfigurationException("Realm [" + realm.getName() + "] does not exist.");
        }

        try {
            SPNEGOUtil.saveRealm(configuration, realm);
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not save realm: " + realm.getName(), e);
            throw new SPNEGOConfigurationException("Could not save realm: " + realm.getName() + ". Reason: " + e.getMessage());
        }

        try {
            storage.saveConfiguration(configuration);
        } catch (ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not save SPNego configuration.", e);
            throw new SPNEGOConfigurationException("Could not save SPNego configuration. Reason: " + e.getMessage());
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Realm [{0}] successfully saved.", new Object[] { realm.getName() });
        }
    }

    /**
     * Flips the realm's state in the map and then saves the whole map. The debug line reports
     * "enabled" or "disabled" according to the flag.
     */
    public void enableRealm(String realmName, boolean enable) throws SPNEGOConfigurationException {

        if (realmName == null || realmName.length() == 0) {
            throw new SPNEGOConfigurationException("Invalid input parameter provided for realm.");
        }

        if (!SPNEGOUtil.existsRealm(configuration, realmName)) {
            throw new SPNEGOConfigurationException("Realm [" + realmName + "] does not exist.");
        }

        SPNEGOUtil.enableRealm(configuration, realmName, enable);

        try {
            storage.saveConfiguration(configuration);
        } catch (ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not save SPNego configuration.", e);
            throw new SPNEGOConfigurationException("Could not save SPNego configuration. Reason: " + e.getMessage());
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Realm [{0}] successfully {1}.", new Object[] { realmName, enable ? "enabled" : "disabled" });
        }
    }

    /**
     * The realm must exist. As with the other changing methods, a failed save leaves the removal
     * in memory only.
     */
    public void removeRealm(String realmName) throws SPNEGOConfigurationException {
        if (realmName == null || realmName.length() == 0) {
            throw new SPNEGOConfigurationException("Invalid input parameter provided for realm.");
        }

        if (!SPNEGOUtil.existsRealm(configuration, realmName)) {
            throw new SPNEGOConfigurationException("Realm [" + realmName + "] does not exist.");
        }

        SPNEGOUtil.removeRealm(configuration, realmName);

        try {
            storage.saveConfiguration(configuration);
        } catch (ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not save SPNego configuration.", e);
            throw new SPNEGOConfigurationException("Could not save SPNego configuration. Reason: " + e.getMessage());
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Realm [{0}] successfully removed.", new Object[] { realmName });
        }
    }

    /**
     * A realm is recognised by any key ending in ".enabled". The name is the text before the first
     * ".enabled", so "corp.enabled" gives "corp". The order follows the map's iteration order.
     */
    public List getRealms() throws SPNEGOConfigurationException {
        List realms = new ArrayList();

        Iterator iterator = configuration.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((String) entry.getKey()).endsWith(SPNEGOConstants.REALM_ENABLED)) {
                String realmName = ((String) entry.getKey()).substring(0, ((String) entry.getKey()).indexOf(SPNEGOConstants.REALM_ENABLED));

                SPNEGORealm realm = getRealm(realmName);
                realms.add(realm);
            }
        }
        return realms;
    }

    /**
     * Any exception from SPNEGOUtil.getRealm, including runtime ones, is wrapped so callers see
     * only SPNEGOConfigurationException.
     */
    public SPNEGORealm getRealm(String realmName) throws SPNEGOConfigurationException {
        if (realmName == null || realmName.length() == 0) {
            throw new SPNEGOConfigurationException("Invalid input parameter provided for realm.");
        }

        try {

            SPNEGORealm realm = SPNEGOUtil.getRealm(configuration, realmName);

            return realm;
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not get realm: " + realmName, e);
            throw new SPNEGOConfigurationException("Could not get realm: " + realmName + ". Reason: " + e.getMessage());
        }
    }

    /**
     * Policy configurations that name a template are skipped. In the rest, entries named with the
     * module class are rebuilt with the new options and their old control flag. Entries named with
     * the display name are left unchanged, but still cause the list to be written back.
     */
    private static void updatePolicyConfigurationsWithSPNEGO(Map newLoginModuleOptions) {

        try {

            SecurityContext context = SPNEGOServerConfiguration.getSecurityContext();
            String[] policyconfigurations = context.listPolicyConfigurations();
            int plength = policyconfigurations.length;
            for (int i = 0; i < plength; i++) {
                SecurityContext subcontext = context.getPolicyConfigurationContext(policyconfigurations[i]);
                // A name listed without a context is logged at debug level and skipped rather than
                // failing the loop.
                if (subcontext == null) {
                    LOCATION.debugT("Invalid Policy Configuration " + policyconfigurations[i]);
                    continue;
                }
                AuthenticationContext authentication = subcontext.getAuthenticationContext();
                String template = authentication.getTemplate();
                if (template != null && template.length() > 0) {
                    continue;
                }

                AppConfigurationEntry[] loginModules = authentication.getLoginModules();
                boolean isToBeUpdated = false;
                for (int k = 0, klength = loginModules.length; k < klength; k++) {
                    String modulename = loginModules[k].getLoginModuleName();
                    loginModules[k].getOptions();

                    if (SPNEGOConstants.SPNEGO_LOGIN_MODULE_CLASS_NAME.equals(modulename)) {
                        loginModules[k] = new AppConfigurationEntry(modulename, loginModules[k].getControlFlag(), newLoginModuleOptions);
                        isToBeUpdated = true;
                    } else if (SPNEGOConstants.SPNEGO_LOGIN_MODULE_DISPLAY_NAME.equals(modulename)) {
                        isToBeUpdated = true;
                    }
                }
                if (isToBeUpdated) {
                    authentication.setLoginModules(loginModules);
                }
            }
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Can not update policy configurations with SPNegoLoginModule", e);
        }

    }

    /**
     * Turns a checked ClassNotFoundException into an Error so the static LOCATION initialiser
     * needs no try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Cache for the Class passed to Location.getLocation; filled on first use by the LOCATION
     * initialiser.
     */
    static Class locationClass;
}
