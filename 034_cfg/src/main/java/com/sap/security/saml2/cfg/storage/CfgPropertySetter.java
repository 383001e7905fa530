package com.sap.security.saml2.cfg.storage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Contains all information about new key that should be written to a
 * configuration file.
 *
 * Instances from this class should be used to write configuration properties
 * in the configuration storage.
 *
 */
public class CfgPropertySetter implements Serializable {

    /**
     * Configuration property name and value.
     */
    private Map<CfgProperty, Object> cfgProperties;

    /**
     * The configuration name.
     */
    protected CfgObject cfgObject;

    /**
     * Constructor.
     */
    CfgPropertySetter(CfgObject object) {
        cfgObject = object;
        // Keys are CfgProperty, so a repeated name on the same object replaces the earlier value.
        cfgProperties = new HashMap<CfgProperty, Object>();
    }


    public void setProperty(String propName, String value) {
        CfgProperty property = new CfgProperty(propName, cfgObject);
        // Ties the property to the setter's object, so it lands in this object's path and sheet.
        setProperty(property, value);
    }

    public void setProperty(String propName, String[] value) {
        CfgProperty property = new CfgProperty(propName, cfgObject);
        setProperty(property, value);
    }

    public void setProperty(CfgProperty property, String[] value) {
        cfgProperties.put(property, value);
    }

    public void setProperty(CfgProperty property, String value) {
        cfgProperties.put(property, value);
    }

    /**
     * Inserts all given properties,
     * no mather to which sub configuration and property sheet they belongs
     *
     * @param props properties
     */
    public void addAllProperties(Map<String, String> props) {
        Set<String> keys = props.keySet();
        for (String s : keys) {
            // Every key is bound to this setter's object, whatever path the key looks like.
            this.setProperty(s, props.get(s));
        }
    }

    /**
     * Get the configuration name.
     *
     * @return the configuration name where this new property is being created.
     */
    public String getCfgPath() {
        return cfgObject.getCfgPath();
    }

    /**
     * Get the configuration type.
     *
     * @return the configuration type where this new property is being created.
     */
    public String getCfgPropertySheetName() {
        return cfgObject.getCfgPropertySheet();
    }

    /**
     * Get the comments of the configuration property sheet.
     *
     * @return configuration property sheet comments
     */
    public String getCfgPropertySheetComments() {
        return cfgObject.getPropertySheetComments();
    }

    /**
     * Clears properties
     */
    public void clear() {
        cfgProperties.clear();
    }

    /**
     * Gets the map with properties that will be set.
     * @return map with properties
     */
    public Map<CfgProperty, Object> getProperties() {
        // Returns the live map, not a copy, so callers' changes alter what gets written.
        return cfgProperties;
    }
}
