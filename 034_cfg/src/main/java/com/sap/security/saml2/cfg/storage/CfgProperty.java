package com.sap.security.saml2.cfg.storage;

import java.io.Serializable;

/**
 * This class represents configuration property from configuration file.
 *
 */
public class CfgProperty implements Serializable {
    /* ========= internal instance members ======== */
    private CfgObject cfgObject;

    /**
     * Never set to true in this class, so isFile always returns false.
     */
    private boolean isFileEntry = false;

    private String name = "";

    /**
     * Constructor.
     * This constructor does not check for a such property really exists.
     *
     * @param name
     *        property name
     * @param cfgObject
     *        configuration object
     */
    public CfgProperty(String name, CfgObject cfgObject) {
        this.name = name;
        this.cfgObject = cfgObject;
    }

    /**
     * Gets property name. If current property does not have a name,
     * <code>""</code> is returned.
     *
     * @return file property name
     */
    public String getName() {
        if (name == null) {
            return "";
        }
        return name;
    }

    /**
     * Get CfgPath to which this Property is related to.
     * @return relative path of this Key
     */
    public String getCfgPath() {
        // Fails with a NullPointerException when the property has no owning object.
        return cfgObject.getCfgPath();
    }

    /**
     * Get CfgPropertySheet to which this Property is related to.
     * @return CfgPropertySheet of this property
     */
    public String getCfgPropertySheet() {
        return cfgObject.getCfgPropertySheet();
    }

    /**
     * Identifies if the current property is inside a file entry.
     * @return <code>true</code> if this property is inside a file entry,
     *         <code>false</code> if this property is a adapter one
     */
    public boolean isFile() {
        return isFileEntry;
    }

    /**
     * Get full name of this configuration property.
     * @return a string representation of this CfgProperty
     */
    private String getFullName() {
        String cfgPropertySheet = getCfgPropertySheet();
        String prop_sheet = "/";
        if (cfgPropertySheet != null) {
            prop_sheet = new StringBuilder(prop_sheet).append(cfgPropertySheet).append("/").toString();
        }
        // Example: path "p", sheet "s", name "n" give "p/s/n"; with a null sheet they give "p/n".
        return new StringBuilder(String.valueOf(getCfgPath())).append(prop_sheet).append(getName()).toString();
    }

    /**
     * Compare this and given CfgProperty for equality.
     * Two CfgProperty will be considered same if
     * this method returns <code>true</code>
     *
     * The method use full name
     * @param obj
     *        object to be compared
     * @return <code>true</code> - if both properties are same,
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CfgProperty) {
            CfgProperty prop = (CfgProperty) obj;
            // Comparison is case-sensitive, as are hashCode and the stored property names.
            return this.getFullName().equals(prop.getFullName());
        }
        return false;
    }

    /**
     * Compute hash code which is based on the configuration object and the
     * property name, or on the full name if there is no configuration object.
     */
    @Override
    public int hashCode() {
        if (cfgObject != null) {
            String hash = String.valueOf(cfgObject.hashCode());
            // Concatenates the owner hash text with the name; with a root owner the hash is
            // identity-based.
            return new StringBuilder(hash).append(getName()).toString().hashCode();
        }

        return getFullName().hashCode();
    }

    @Override
    public String toString() {
        return this.getFullName();
    }

}
