/*
 * Holds the settings every NameId format entry shares: a supported flag and a user attribute name
 * and namespace. They are stored in a property sheet named "cfg" under the parent's path plus
 * "/name_id_formats/" plus a sub path. Each instance moves through a small state machine: read
 * mode allows only reading, write mode allows one write, and after that the object is marked
 * written. Writing needs a fixed order: createConfiguration obtains the property setter, the
 * subclass and writeConfiguration pass values through setProperty, and writeConfiguration then
 * hands the setter to the parent class's write.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatSetter;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

/**
 * Abstract class covering all common read/write functionality of the name id formats.
 * 
 */
public abstract class SAML2NameIdFormatCfgObjectBase 
extends SAML2CfgObject
implements SAML2NameIdFormat, SAML2NameIdFormatSetter {

    /**
     * toString fills these placeholders with the parent's string, the flag, and the raw name and
     * namespace fields.
     */
    private static final String TOSTRING_PATTERN = "cfg path: {0}, is supported: {1}, UME attribute name: {2}, UME attribute namespace: {3}";

    /** Name of the sub-configuration providing profiles for trusted IdP/SPs. **/
    protected static final String CFG_SUB_PATH_PROFILE_ATTRIBUTES = "profile_attributes";

    /** Name of the sub-configuration providing authorization attributes for IdPs/Sps. **/
    protected static final String CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES = "authz_attributes";

    /** Name of the sub-configuration providing constant NameId names and namespace attributes for Sps. **/
    protected static final String CFG_SUB_PATH_CONSTANT_ATTRIBUTES = "constant_attributes";

    /** Name of the sub-configuration providing constant default NameId names and namespace attributes for IdPs. **/
    protected static final String CFG_SUB_PATH_DEFAULT_ATTRIBUTES = "default_attributes";

    /** Configuration sheet name of all NameId formats within a configuration provider IdP/SPs. **/
    public static final String NAME_ID_FORMAT_RELATIVE_PATH = "name_id_formats";

    private static final String CFG_PROPERTY_SHEET = "cfg";

    private static final String KEY_IS_SUPPORTED = "supported";

    private static final String KEY_UME_ATTRIBUTE_NAME = "ume_attr_name";

    private static final String KEY_UME_ATTRIBUTE_NAMESPACE = "ume_attr_namespace";
    
    /**
     * Only these three values are used, and they are compared by equality: constructors pick
     * READING or WRITING, and writeConfiguration moves WRITING to WRITTEN.
     */
    private static final byte STATE_READING = 2;
    
    private static final byte STATE_WRITING = 4;
    
    private static final byte STATE_WRITTEN = 8;

    /**
     * Current state of this object
     */
    private byte state;

    /**
     * Null until createConfiguration runs, so every setProperty overload throws a
     * NullPointerException if it is called before that.
     */
    private CfgPropertySetter propertySetter;

    private boolean isSupported;

    private String umeAttributeName;

    private String umeAttributeNamespace;

    /**
     * Starts in write mode with no path; createConfiguration must set the path and sheet before
     * anything can be written.
     */
    public SAML2NameIdFormatCfgObjectBase() {
        super();
        state = STATE_WRITING;
    }

    public SAML2NameIdFormatCfgObjectBase(final SAML2CfgObject parent, final String subPath) {
        this(parent, subPath, false);
    }

    /**
     * The path is the parent path + "/name_id_formats/" + subPath; for example, parent "idp1" and
     * sub path "email" give "idp1/name_id_formats/email". Only true (write mode) allows a later
     * createConfiguration and write.
     */
    public SAML2NameIdFormatCfgObjectBase(final SAML2CfgObject parent, final String subPath, final boolean isWtiteMode) {
        super(parent, parent.getCfgPath() + "/" + NAME_ID_FORMAT_RELATIVE_PATH + "/" + subPath,
            CFG_PROPERTY_SHEET, true);
        if (isWtiteMode) {
            state = STATE_WRITING;
        } else {
            state = STATE_READING;
        }
    }

    protected String readProperty(final String key) {
        return readProperty(key, null);
    }

    /**
     * Returns the property's single value; defaultValue is handed to getPropertyValue for keys
     * that have no value.
     */
    protected String readProperty(final String key, final String defaultValue) {
        return getPropertyValue(key, defaultValue).getValue();
    }

    protected String[] readArrayProperty(final String key) {
        return getPropertyValue(key, null).getValues();
    }

    protected void setProperty(final String key, final String value) {
        propertySetter.setProperty(key, value);
    }

    protected void setProperty(final String key, final String[] values) {
        propertySetter.setProperty(key, values);
    }

    /**
     * A null Boolean is passed on as a null string, not as "false".
     */
    protected void setProperty(final String key, final Boolean value) {
        propertySetter.setProperty(key, value != null ? value.toString() : null);
    }

    protected void setProperty(final String key, final boolean value) {
        propertySetter.setProperty(key, Boolean.toString(value));
    }

    protected void setProperty(final String key, final int value) {
        propertySetter.setProperty(key, Integer.toString(value));
    }

    /**
     * A missing supported key reads as "false", and Boolean.parseBoolean gives false for any text
     * other than "true" in any letter case. Name and namespace stay null when absent. Subclass
     * overrides pass isWriteMode on to the child objects they build.
     */
    protected void readConfiguration(final boolean isWriteMode) {
        final String isSupportedStr = readProperty(KEY_IS_SUPPORTED, "false");
        isSupported = Boolean.parseBoolean(isSupportedStr);
        umeAttributeName = readProperty(KEY_UME_ATTRIBUTE_NAME);
        umeAttributeNamespace = readProperty(KEY_UME_ATTRIBUTE_NAMESPACE);
    }

    /**
     * Reads in read mode; subclasses override the boolean form, so their child lists are loaded
     * too.
     */
    protected void readConfiguration() {
        readConfiguration(false);
    }

    protected abstract void createAndWriteConfiguration(SAML2CfgObject parent)
    throws CfgStorageException;
    
    /**
     * Rejects any object not in the WRITING state, which covers both read-mode objects and ones
     * already written. It then sets path and sheet with the same layout the constructor uses and
     * fetches the setter that every setProperty call writes through.
     */
    protected void createConfiguration(final SAML2CfgObject parent, final String subPath)
    throws CfgStorageException {
        if (state != STATE_WRITING) {
            throw new IllegalStateException("This anonymous sub configuration is intended only for reading");
        }
        setCfgPath(parent.getCfgPath() + "/" + NAME_ID_FORMAT_RELATIVE_PATH + "/" + subPath);
        setCfgPropertySheet(CFG_PROPERTY_SHEET);
        propertySetter = getPropertySetter();
    }

    /**
     * Must follow createConfiguration, and fails for read-mode objects and on a second write, so
     * each object writes at most once. The primitive flag goes through the boolean overload and is
     * stored as "true" or "false"; a null name or namespace is passed on as null.
     */
    protected void writeConfiguration()
    throws CfgStorageException {
        if (state == STATE_READING) {
            throw new IllegalStateException("This anonymous sub configuration is intended only for reading");
        }
        if (state == STATE_WRITTEN) {
            throw new IllegalStateException("This anonymous sub configuration is already written");
        }
        setProperty(KEY_IS_SUPPORTED, isSupported);
        setProperty(KEY_UME_ATTRIBUTE_NAME, umeAttributeName);
        setProperty(KEY_UME_ATTRIBUTE_NAMESPACE, umeAttributeNamespace);
        // The setter goes to the parent write only after all properties are set. The state changes
        // last, so a CfgStorageException leaves the object in WRITING.
        super.write(propertySetter);
        state = STATE_WRITTEN;
    }

    @Override
    public boolean isSupported() {
        return isSupported;
    }

    @Override
    public void setSupported(final boolean isSupported) {
        this.isSupported = isSupported;
    }

    public String getUMEAttributeName() {
        return umeAttributeName;
    }

    public String getUMEAttributeNamespace() {
        return umeAttributeNamespace;
    }

    public void setUMEAttributeName(final String name) {
        umeAttributeName = name;
    }

    public void setUMEAttributeNamespace(final String namespace) {
        umeAttributeNamespace = namespace;
    }

    @Override
    public String toString() {
        // Uses the fields, not the getters, so subclass fallbacks for empty names do not show
        // here.
        return MessageFormat.format(TOSTRING_PATTERN, super.toString(), isSupported, umeAttributeName, umeAttributeNamespace);
    }
}
