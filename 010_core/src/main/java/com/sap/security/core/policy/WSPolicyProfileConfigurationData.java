/*
 * Holds one web service policy profile, made of a template reference string and an ordered list of
 * WSPolicyConfigurationElement objects, and moves it to and from a Configuration node. read checks
 * that the node's "version" entry equals VERSION, then loads "template-reference" and rebuilds the
 * element list from the properties of the "Configuration" sub-configuration. store writes the same
 * layout back, creating the sub-configuration and version entry on first use and otherwise
 * checking the version. storeProperties then flattens all elements into one property sheet and
 * marks the value entry of every password-typed property as secure.
 */
package com.sap.security.core.policy;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameAlreadyExistsException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.NoWriteAccessException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class WSPolicyProfileConfigurationData implements Serializable {

    /**
     * Defaults to the empty string, so a profile that was never read or given a template still
     * stores an empty "template-reference" entry.
     */
    String policyTemplate = "";
    /**
     * Written as "version" on first store; read and store reject any other value, including a
     * missing entry, because equals on null is false.
     */
    final String VERSION = "1.0";

    /**
     * Each element's list position becomes the index passed to its getProperties call in
     * storeProperties.
     */
    List templateConfigurationList = new ArrayList();

    public WSPolicyProfileConfigurationData() {
    }

    protected WSPolicyProfileConfigurationData(List templateConfigurationList) {
        // Keeps the caller's list object itself, so later changes through either reference are
        // shared.
        this.templateConfigurationList = templateConfigurationList;
    }

    public WSPolicyProfileConfigurationData (
        Configuration configuration)
        throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
        // If read throws, the exception leaves the constructor and no instance is produced.
        read(configuration);
    }

    public void addPolicyConfiguration(WSPolicyConfigurationElement configurationElement) {
        templateConfigurationList.add(configurationElement);
    }

    public List getPolicyConfigurationList() {
        // Returns the live list, so elements added to it are written by the next store.
        return templateConfigurationList;
    }

    public void read(Configuration profileConfiguration)
      throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
        String version = (String) profileConfiguration.getConfigEntry("version");
        if (!VERSION.equals(version)) {
            throw new ConfigurationException("Invalid version");
        }
        policyTemplate = (String) profileConfiguration.getConfigEntry("template-reference");

        // Replaces the list entirely, so elements added before read are dropped.
        templateConfigurationList = WSPolicyConfigurationElement.getElements(profileConfiguration.getSubConfiguration("Configuration").getPropertySheetInterface().getProperties());
    }

    public void store(Configuration profileConfiguration)
        throws ConfigurationLockedException, ConfigurationException, IOException {
        
        Configuration propertyConfiguration = null;
        if (profileConfiguration.existsSubConfiguration("Configuration")) {
            propertyConfiguration = profileConfiguration.getSubConfiguration("Configuration");
            // The version is checked before anything is written, so a profile of another version
            // is left untouched.
            String version = (String) profileConfiguration.getConfigEntry("version");
            if (!VERSION.equals(version)) {
                throw new ConfigurationException("Invalid version");
            }
        } else {
            propertyConfiguration = profileConfiguration.createSubConfiguration("Configuration", 1);
            profileConfiguration.addConfigEntry("version", VERSION);
        }
        
        // The old entry is deleted before the new one is added, so the add never meets an existing
        // name.
        if (profileConfiguration.existsConfigEntry("template-reference")) {
            profileConfiguration.deleteConfigEntry("template-reference");
            profileConfiguration.addConfigEntry("template-reference", policyTemplate);
        } else {
            profileConfiguration.addConfigEntry("template-reference", policyTemplate);
        }
        // The element properties go into the sub-configuration, while version and
        // template-reference stay on the profile node itself.
        storeProperties(propertyConfiguration, templateConfigurationList);
    }

    private void storeProperties(Configuration configuration, List policyConfigurationList)
        throws IOException,ConfigurationException, NameAlreadyExistsException, NoWriteAccessException {
        Iterator policyConfigurationIterator = policyConfigurationList.iterator();
        Properties requestProperties = new Properties();
        int counter = 0;
        while (policyConfigurationIterator.hasNext()) {
            WSPolicyConfigurationElement configElement = (WSPolicyConfigurationElement) policyConfigurationIterator.next();
            // Every element writes into the same Properties object, each with its own index; for
            // example, the third element in the list gets counter 2.
            configElement.getProperties(requestProperties, counter);
            counter ++;
        }
        // Deleting every entry before creating the new ones keeps entries from elements no longer
        // in the list from staying behind.
        configuration.getPropertySheetInterface().deleteAllPropertyEntries();
        configuration.getPropertySheetInterface().createPropertyEntries(requestProperties);
        
        // The secure flag is set in a second pass because it needs the stored entries that
        // createPropertyEntries has just made.
        Iterator keyIterator = requestProperties.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            //Find the user type properties, search for items which end with .type
            if (key.endsWith(".type")) {
                String keyValue = (String) requestProperties.getProperty(key);
                //the value entry belonging to a password type property is stored securely
                if ("Password".equals(keyValue)) {
                    // Removes the five characters of ".type" and appends ".value"; for example,
                    // "p0.type" becomes "p0.value".
                    String valueFieldKey = key.substring(0, key.length() - 5) + ".value";
                    PropertyEntry propertyEntry = (PropertyEntry)configuration.getPropertySheetInterface().getPropertyEntry(valueFieldKey);
                    propertyEntry.setSecure(true);
                }
            }
        }        
    }

    public String getPolicyTemplate() {
        return policyTemplate;
    }

    public void setPolicyTemplate(String string) {
        policyTemplate = string;
    }

}
