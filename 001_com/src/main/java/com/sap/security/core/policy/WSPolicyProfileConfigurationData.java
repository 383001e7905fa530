/*
 * Persists one policy profile: a template reference and a list of configuration elements stored as
 * properties in a "Configuration" sub-configuration, guarded by a "version" entry that must equal
 * "1.0". read validates the version, loads the template reference and rebuilds the element list
 * through WSPolicyConfigurationElement.getElements. store validates or creates the structure and
 * writes the template reference, then hands the list to storeProperties, which flattens it with
 * getProperties and marks password values as secure.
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

    String policyTemplate = "";

    final String VERSION = "1.0";

    /**
     * Holds the elements in storage order; read replaces it with a new list, and
     * getPolicyConfigurationList returns this list itself, so changes made through it affect what
     * store writes.
     */
    ArrayList templateConfigurationList = new ArrayList();

    public WSPolicyProfileConfigurationData() {
    }

    /**
     * Copies the given list into a new ArrayList, so later additions to either list do not reach
     * the other.
     */
    protected WSPolicyProfileConfigurationData(List templateConfigurationList) {
        this.templateConfigurationList = new ArrayList(templateConfigurationList);
    }

    public WSPolicyProfileConfigurationData(Configuration configuration) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
        read(configuration);
    }

    public void addPolicyConfiguration(WSPolicyConfigurationElement configurationElement) {
         templateConfigurationList.add(configurationElement);
    }

    public List getPolicyConfigurationList() {
         return templateConfigurationList;
    }

     public void read(Configuration profileConfiguration) throws NameNotFoundException, ConfigurationLockedException,
                                                                       ConfigurationException {
        String version = (String)profileConfiguration.getConfigEntry("version");

        if(!VERSION.equals(version)) throw new ConfigurationException("Invalid version");

        policyTemplate = (String)profileConfiguration.getConfigEntry("template-reference");

        // Element order comes from the "var-N" indexes in the property sheet, starting at 0.
        templateConfigurationList = new ArrayList(WSPolicyConfigurationElement.getElements(profileConfiguration.getSubConfiguration("Configuration").getPropertySheetInterface().getProperties()));

    }

    public void store(Configuration profileConfiguration) throws ConfigurationLockedException, ConfigurationException,
                                                                     IOException {

        Configuration propertyConfiguration = null;

        // When the "Configuration" sub-configuration exists, the stored version must match before
        // anything is written; otherwise the sub-configuration is created and the version added in
        // the same branch.
        if(profileConfiguration.existsSubConfiguration("Configuration")) {
            propertyConfiguration = profileConfiguration.getSubConfiguration("Configuration");
            String version = (String)profileConfiguration.getConfigEntry("version");
            if(!VERSION.equals(version)) throw new ConfigurationException("Invalid version");
        }
        else {
            propertyConfiguration = profileConfiguration.createSubConfiguration("Configuration", 1);
            profileConfiguration.addConfigEntry("version", VERSION);
        }

        if(profileConfiguration.existsConfigEntry("template-reference")) {
            profileConfiguration.deleteConfigEntry("template-reference");
            profileConfiguration.addConfigEntry("template-reference", policyTemplate);
        }
        else {
            profileConfiguration.addConfigEntry("template-reference", policyTemplate);
        }

        storeProperties(propertyConfiguration, templateConfigurationList);
    }

    /**
     * Element i of the list is written under index i, starting at 0, which matches the numbering
     * getElements requires to read the list back.
     */
    private void storeProperties(Configuration configuration, List policyConfigurationList) throws IOException,
                                                                      ConfigurationException, NameAlreadyExistsException,
                                                                      NoWriteAccessException {
         Iterator policyConfigurationIterator = policyConfigurationList.iterator();
         Properties requestProperties = new Properties();

         int counter = 0;

         while(policyConfigurationIterator.hasNext()){
             WSPolicyConfigurationElement configElement = (WSPolicyConfigurationElement)policyConfigurationIterator.next();
             configElement.getProperties(requestProperties, counter);
             counter++;
         }

         // All old entries are deleted before the new set is created, so elements removed since
         // the last store do not linger as stale indexes.
         configuration.getPropertySheetInterface().deleteAllPropertyEntries();
         configuration.getPropertySheetInterface().createPropertyEntries(requestProperties);

        //set proper secure flag for passwords
         for(Iterator keyIterator = requestProperties.keySet().iterator(); keyIterator.hasNext(); ){
             // Runs after createPropertyEntries because the secure flag is set on entries that
             // must already exist in the property sheet.
             String key = (String)keyIterator.next();
             if(!key.endsWith(".type")) continue;
             String keyValue = requestProperties.getProperty(key);
             if(WSPolicyConfigurationElement.PASSWORD_TYPE.equals(keyValue)) {
                  // Cutting the five characters of ".type" turns "var-3.type" into "var-3", and
                  // appending ".value" gives the key of that element's value entry.
                  String valueFieldKey = key.substring(0, key.length()-5) + ".value";
                  PropertyEntry propertyEntry = configuration.getPropertySheetInterface().getPropertyEntry(valueFieldKey);
                  propertyEntry.setSecure(true);
             }
         }
    }

    public String getPolicyTemplate() {
         return policyTemplate;
    }

    public void setPolicyTemplate(String policyTemplate) {
         this.policyTemplate = policyTemplate;
    }

}
