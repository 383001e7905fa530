/*
 * Manages the "spnego" configuration tree and the flat realm map kept in its "default/config"
 * property sheet. Callers open or create the root, reach the "default" subconfiguration, read the
 * sheet into a Map, edit realms in that map, write the map back, and then close the handler with
 * commit or rollback. Each realm is stored as keys made of the realm name, a dot and a suffix:
 * enabled, description, user.mapping, or key.etype followed by a numeric code. getRealm and
 * buildRealm translate between these keys and an SPNEGORealm.
 */
package com.sap.security.core.server.jaas.spnego.cfg;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.InconsistentReadException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SPNEGOUtil {

  private final static Location LOCATION = Location.getLocation(SPNEGOUtil.class);
  /**
   * With a 150 ms pause per retry, 400 retries add up to about 60 seconds of sleeping before the
   * lock error is rethrown.
   */
  private final static int MAX_LOCK_ATTEMPTS = 400;

  /**
   * Opens the root in mode 0 only as a probe. Any configuration error, not only a missing name,
   * yields false. The finally block rolls back and closes every configuration of the handler, so
   * the handler holds nothing open afterwards.
   */
  static final boolean existRootConfiguration(ConfigurationHandler cfgHandler) {
    boolean result = true;
    try {
      cfgHandler.openConfiguration("spnego", 0);
      LOCATION.debugT("Root configuration successfully opened.");
    }
    catch (NameNotFoundException e) {
      LOCATION.traceThrowableT(Severity.DEBUG, "Root configuration not found.", e);
      result = false;
    }
    catch (ConfigurationException e) {
      LOCATION.traceThrowableT(Severity.ERROR, "Error opening spnego configuration", e);
      result = false;
    }
    finally {
      SPNEGOUtil.close(cfgHandler, false);
    }
    return result;
  }

  static final Configuration getRootConfiguration(ConfigurationHandler cfgHandler, int accessMode) throws ConfigurationException {
    int counter = 0;
    Configuration rootCfg = null;
    while (true) {
      try {
        rootCfg = cfgHandler.openConfiguration("spnego", accessMode, true);
        LOCATION.debugT("Root configuration successfully opened.");
        return rootCfg;
      }
      catch (NameNotFoundException e) {
        LOCATION.traceThrowableT(Severity.DEBUG, "Root configuration not found.", e);
        createInitialConfiguration(cfgHandler);
        rootCfg = cfgHandler.openConfiguration("spnego", accessMode, true);
        LOCATION.debugT("Root configuration successfully opened.");
        return rootCfg;
      }
      catch (ConfigurationException e) {
        // locked or inconsistent configurations are retried after a short pause
        if (e instanceof ConfigurationLockedException || e instanceof InconsistentReadException) {
          LOCATION.traceThrowableT(Severity.DEBUG, "Could not open root configuration.", e);
          // The counter is compared before it is incremented. Values 0 to 399 each lead to a
          // pause, so the 401st consecutive lock or inconsistent-read failure is rethrown.
          if ((counter++) < MAX_LOCK_ATTEMPTS) {
            try {
              // An interrupt only ends the pause early, and the loop then tries to open the root
              // again.
              Thread.sleep(150);
            }
            catch (InterruptedException ee) {
            }
          }
          else {
            throw e;
          }
        }
        else {
          LOCATION.traceThrowableT(Severity.ERROR, "Could not open root configuration.", e);
          throw e;
        }
      }
    }
  }

  /**
   * Builds the root, its "default" child and an empty property sheet, then commits through close.
   * Close also closes every configuration of the handler, including the new root, so the caller
   * must reopen it.
   */
  static void createInitialConfiguration(ConfigurationHandler cfgHandler) throws ConfigurationException {
    Configuration rootCfg = cfgHandler.createRootConfiguration("spnego");
    LOCATION.debugT("Root configuration successfully created.");

    Configuration defaultCfg = SPNEGOUtil.getDefaultSubconfiguration(rootCfg);
    LOCATION.debugT("Default configuration successfully created.");

    SPNEGOUtil.savePropertySheet(defaultCfg, new HashMap());
    LOCATION.debugT("PropertySheet configuration successfully created.");

    SPNEGOUtil.close(cfgHandler, true);
  }

  /**
   * Commit or rollback errors are only logged, never thrown, so callers cannot tell that a commit
   * failed. closeAllConfigurations runs in finally, so it also runs after a failed commit.
   */
  static final void close(ConfigurationHandler cfgHandler, boolean commit) {
    if (cfgHandler != null) {
      try {
        if (commit) {
          cfgHandler.commit();
          LOCATION.debugT("Pending configuration changes successfully committed.");
        }
        else {
          cfgHandler.rollback();
          LOCATION.debugT("Pending configuration changes successfully rollbacked.");
        }
      }
      catch (ConfigurationException e) {
        LOCATION.traceThrowableT(Severity.ERROR, "Could not write pending configuration changes.", e);
      }
      finally {
        try {
          cfgHandler.closeAllConfigurations();
          LOCATION.debugT("All configurations successfully closed.");
        }
        catch (ConfigurationException e) {
          LOCATION.traceThrowableT(Severity.ERROR, "Could not close all configurations.", e);
        }
      }
    }
    else {
      LOCATION.debugT("Configuration handler is not initialized.");
    }
  }

  /**
   * Returns the existing "default" child or creates it, so callers need no existence check first.
   */
  static Configuration getDefaultSubconfiguration(Configuration rootCfg) throws ConfigurationException {
    if (rootCfg.existsSubConfiguration("default")) {
      return rootCfg.getSubConfiguration("default");
    }
    else {
      return rootCfg.createSubConfiguration("default");
    }
  }

  static void savePropertySheet(Configuration defaultCfg, Map config) throws ConfigurationException {
    Configuration propertySheetConfig = null;
    if (!defaultCfg.existsSubConfiguration("config")) {
      propertySheetConfig = defaultCfg.createSubConfiguration("config", 1);
    }
    else {
      propertySheetConfig = defaultCfg.getSubConfiguration("config");
    }
    PropertySheet propertySheet = propertySheetConfig.getPropertySheetInterface();
    // All existing entries are deleted before the map is written, so the sheet ends up holding
    // exactly the map's keys. A realm key missing from the map is therefore erased from storage.
    propertySheet.deleteAllPropertyEntries();
    propertySheet.createPropertyEntries(SPNEGOUtil.convert(config));
  }

  /**
   * A missing "config" child yields an empty map rather than null, so callers can edit the result
   * directly.
   */
  static Map readPropertySheet(Configuration defaultCfg) throws ConfigurationException {
    if (!defaultCfg.existsSubConfiguration("config")) {
      return new HashMap();
    }
    else {
      Configuration propertySheetConfig = defaultCfg.getSubConfiguration("config");
      PropertySheet propertySheet = propertySheetConfig.getPropertySheetInterface();
      return propertySheet.getPropertyMap();
    }
  }

  /**
   * Only the "<name>.enabled" key is checked, so a realm that has just a description key counts as
   * absent.
   */
  static boolean existsRealm(Map configuration, String realmName) {
    String realmEnabled = new StringBuffer().append(realmName).append(".enabled").toString();
    return configuration.containsKey(realmEnabled);
  }

  /**
   * A new realm starts disabled. If the realm already exists, its enabled flag and description are
   * overwritten.
   */
  static void addRealm(Map configuration, String realmName, String description) {
    String realmEnabled = new StringBuffer().append(realmName).append(".enabled").toString();
    configuration.put(realmEnabled, "false");

    String realmDescription = new StringBuffer().append(realmName).append(".description").toString();
    configuration.put(realmDescription, description);
  }

  /**
   * Removing before adding drops stale keys. If storage held R.key.etype1 and R.key.etype3 but the
   * realm now has only code 3, the etype1 entry disappears.
   */
  static void saveRealm(Map configuration, SPNEGORealm realm) throws Exception {
    removeRealm(configuration, realm.getName());
    Map newRealmMap = buildRealm(realm);
    configuration.putAll(newRealmMap);
  }

  static void removeRealm(Map configuration, String realmName) {
    String realmPrefix = new StringBuffer().append(realmName).append(".").toString();
    Map.Entry entry;
    for (Iterator it = configuration.entrySet().iterator(); it.hasNext() ; ) {
      entry = (Map.Entry)it.next();
      // Only the realm's own keys are removed, so realm "A" keeps the keys of realms "AB" and
      // "A.B". Removal goes through the iterator, which avoids a ConcurrentModificationException.
      String suffix = ((String)entry.getKey()).startsWith(realmPrefix) ? ((String)entry.getKey()).substring(realmPrefix.length()) : "";
      // For realm "A", the key "A.key.etype23" has the suffix "key.etype23" and is removed. The
      // key "A.B.enabled" has the suffix "B.enabled" and is kept.
      if (suffix.equals("enabled") || suffix.equals("description") || suffix.equals("user.mapping") || suffix.startsWith("key.etype")) {
        it.remove();
      }
    }
  }

  static void enableRealm(Map configuration, String realmName, boolean enable) {
    String realmEnabled = new StringBuffer().append(realmName).append(".enabled").toString();
    configuration.put(realmEnabled, (enable ? "true" : "false"));
  }
  /**
   * Codes inside the bounds of the constants table index it directly. Code 65 is special-cased,
   * and any other code, including a negative one, gives "Unassigned".
   */
  private static String code2type(int code) {
    if (code >= 0 && code < SPNEGOConstants.ENCRYPTION_TYPES.length) {
      return SPNEGOConstants.ENCRYPTION_TYPES[code];
    }
    else if (code == 65) {
        return "subkey-keymaterial";
    }
    return "Unassigned";
  }

  /**
   * The enabled, user.mapping and description names are matched ignoring case. The key.etype
   * prefix, in contrast, is matched case-sensitively with startsWith.
   */
  private static void handleRealmPair(String name, String value, SPNEGORealm realm) throws Exception {
    String realmKeyPrefix = new StringBuffer().append(realm.getName()).append(".").append("key.etype").toString();
    if (name.equalsIgnoreCase(new StringBuffer().append(realm.getName()).append(".enabled").toString())
       ) {
      // Any value other than "true", in any letter case, including null, leaves the realm
      // disabled.
      realm.setEnabled("true".equalsIgnoreCase(value));
    }
    else if (name.equalsIgnoreCase(new StringBuffer().append(realm.getName()).append(".user.mapping").toString())) {
      realm.setUserMapping(new SPNEGOUserMapping(value));
    }
    else if (name.startsWith(realmKeyPrefix)) {
      // For "R.key.etype17", the remainder "17" gives code 17. A remainder that is not numeric
      // throws NumberFormatException, which propagates out of getRealm.
      int code = Integer.parseInt(name.substring(realmKeyPrefix.length()));
      String type = SPNEGOUtil.code2type(code);
      SPNEGOKey key = new SPNEGOKey(code, type, value);
      realm.addKey(key);
    }
    else if (name.equalsIgnoreCase(new StringBuffer().append(realm.getName()).append(".description").toString())
       ) {
      realm.setDescription(value);
    }
    else {
      LOCATION.warningT("Unsupported property found in SPNego configuration: name = [{0}], value = [{1}]", new Object[]{name, value});
    }
  }

  /**
   * Returns a realm even when no key matches, and such a realm is filled only with its name. Keys
   * of realm "A.B" also start with "A.", so reading realm "A" passes them to handleRealmPair,
   * where they are logged as unsupported.
   */
  static SPNEGORealm getRealm(Map configuration, String realmName) throws Exception {
    String realmPrefix = new StringBuffer().append(realmName).append(".").toString();
    SPNEGORealm realm = new SPNEGORealm();
    realm.setName(realmName);
    Map.Entry entry;
    for (Iterator it = configuration.entrySet().iterator(); it.hasNext() ; ) {
      entry = (Map.Entry)it.next();
      if (((String)entry.getKey()).startsWith(realmPrefix)) {
        handleRealmPair((String)entry.getKey(), (String)entry.getValue(), realm); // may throw exception

      }
    }
    return realm;
  }

  /**
   * Requires the realm to have a user mapping, because buildUserMappingFilter is called on it. If
   * two keys share a code, the later one in the list wins, since both map to the same property
   * name.
   */
  private static Map buildRealm(SPNEGORealm realm) throws Exception {
    Map realmMap = new HashMap();
    realmMap.put(new StringBuffer().append(realm.getName()).append(".description").toString(), realm.getDescription());

    realmMap.put(new StringBuffer().append(realm.getName()).append(".enabled").toString(), realm.isEnabled() ? "true" : "false");


    realmMap.put(new StringBuffer().append(realm.getName()).append(".user.mapping").toString(), realm.getUserMapping().buildUserMappingFilter());

    List keys = realm.getKeys();
    SPNEGOKey key;
    for (int i = 0; i < keys.size(); ++i) {
      key = (SPNEGOKey)keys.get(i);
      realmMap.put(new StringBuffer().append(realm.getName()).append(".").append("key.etype").append(key.getCode()).toString(), key.getValue());
    }

    return realmMap;
  }

  /**
   * Null values become empty strings because Properties, a Hashtable, does not accept null values.
   */
  private static Properties convert(Map map) {
    Properties properties = new Properties();
    Iterator it = map.entrySet().iterator();
    Map.Entry entry;
    while (it.hasNext()) {
      entry = (Map.Entry)it.next();
      properties.put(entry.getKey(), (entry.getValue() == null ? "" : entry.getValue()));
    }
    return properties;
  }

  /**
   * Matches the mode name ignoring case. An unknown or null mode returns a mapping on which no
   * setter was called. The attribute is used only by the "simple" mode and by the dn-less
   * "prefixbased" branch.
   */
  public static SPNEGOUserMapping getUserMapping(String mode, String attribute, String dn) {
    SPNEGOUserMapping userMapping = new SPNEGOUserMapping();
    if ("none".equalsIgnoreCase(mode)) {
      userMapping.setMode("principal@REALM");
      userMapping.setSource("logon_id");
    }
    else if ("simple".equalsIgnoreCase(mode)) {
      userMapping.setMode("principal@REALM");
      userMapping.setSource("user_attribute");
      userMapping.setAttributeName(attribute);
    }
    else if ("kpnbased".equalsIgnoreCase(mode)) {
      userMapping.setMode("principal_and_REALM");
      userMapping.setSource("ads");
    }
    else if ("prefixbased".equalsIgnoreCase(mode)) {
      // A non-blank dn makes "prefixbased" behave like "kpnbased"; the dn value itself is not
      // stored. A null or blank dn falls back to the attribute-based mapping.
      if (dn != null && dn.trim().length() > 0) {
        userMapping.setMode("principal_and_REALM");
        userMapping.setSource("ads");
      }
      else {
        userMapping.setMode("principal_only");
        userMapping.setSource("user_attribute");
        userMapping.setAttributeName(attribute);
      }
    }
    return userMapping;
  }
}
