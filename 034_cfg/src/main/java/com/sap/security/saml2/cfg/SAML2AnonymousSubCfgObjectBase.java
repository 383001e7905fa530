package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for any anonymous sub configuration object
 *
 */
public abstract class SAML2AnonymousSubCfgObjectBase extends SAML2CfgObject {

	private static final Logger logger = LoggerFactory.getLogger(SAML2AnonymousSubCfgObjectBase.class);

	/**
	 * State values are single bits; exactly one is held at a time, moving from writing to written,
	 * or staying in reading.
	 */
	private static final byte STATE_READING = 0b10;

	private static final byte STATE_WRITING = 0b100;

	private static final byte STATE_WRITTEN = 0b1000;
	
	private byte state;
	
	private CfgPropertySetter propertySetter;

	/**
	 * Chooses in createConfiguration between creating a new anonymous sub node and creating only
	 * an anonymous property sheet.
	 */
	boolean isWritingNewAnonymousSubNode;

	/**
	 * Constructor for writing anonymous sub configuration.
	 */
	public SAML2AnonymousSubCfgObjectBase() {
		this.state = STATE_WRITING;		//writing state
	}
	
	/**
	 * Constructor for writing anonymous sub configuration under a new anonymous sub node
	 */
	public SAML2AnonymousSubCfgObjectBase(String propertySheetName) {
		this.state = STATE_WRITING;		//writing state
		super.setCfgPropertySheet(propertySheetName);
		isWritingNewAnonymousSubNode = true;
	}
	
	/**
	 * Constructor for reading anonymous sub configuration
	 * @param parent A parent of this anonymous sub configuration
	 * @param subPath A relative path to the parent
	 * @param propertySheet A name of the property sheet
	 */
	public SAML2AnonymousSubCfgObjectBase(SAML2CfgObject parent, String subPath, String propertySheet) {
		this(parent, subPath, propertySheet, false);
	}

	
	/**
	 * Convenience constructor mainly for reading anonymous sub configuration.
	 * It takes a flag whether this anonymous sub configuration will in write mode or not.
	 * <br/>Note: Only in writeMode, new configuration will be added.
	 * @param parent A parent of this anonymous sub configuration
	 * @param subPath A relative path to the parent
	 * @param propertySheet A name of the property sheet
	 * @param isWriteMode set to true to enable writing mode (which stands for configuring new sub objects);
	 * otherwise set to false for reading mode.
	 */
	public SAML2AnonymousSubCfgObjectBase(SAML2CfgObject parent, String subPath, String propertySheet, boolean isWriteMode) {
		// The cfg path is the parent path plus "/" plus subPath, e.g. parent "/a" and subPath "b"
		// give "/a/b".
		super(parent, new StringBuilder(String.valueOf(parent.getCfgPath())).append("/").append(subPath).toString(), propertySheet, true);
		if (isWriteMode) {
			this.state = STATE_WRITING;
		} else {
			this.state = STATE_READING;
		}
		// Subclass hook runs from the constructor, so subclass field initialisers have not run yet
		// and must not reset the values read here.
		readConfiguration(isWriteMode);
	}
	
	/**
	 * Constructor for reading anonymous sub configuration
	 * @param cfgPath An absolute path to the parent
	 * @param propertySheet A name of the property sheet
	 */
	public SAML2AnonymousSubCfgObjectBase(String cfgPath, String propertySheet) {
		this(cfgPath, propertySheet, false);
	}
	
	/**
	 * Convenience constructor mainly for reading anonymous sub configuration
	 * It takes a flag whether this anonymous sub configuration will in write mode or not.
	 * <br/>Note: Only in writeMode, new configuration will be added.
	 * @param cfgPath An absolute path to the parent
	 * @param propertySheet A name of the property sheet
	 * @param isWriteMode set to true to enable writing mode (which stands for configuring new sub objects);
	 * otherwise set to false for reading mode.
	 */
	public SAML2AnonymousSubCfgObjectBase(String cfgPath, String propertySheet, boolean isWriteMode) {
		super(cfgPath, propertySheet, true);
		if (isWriteMode) {
			this.state = STATE_WRITING;
			// Only this absolute-path write constructor and the property-sheet constructor make
			// writing create a new sub node.
			isWritingNewAnonymousSubNode = true;
		} else {
			this.state = STATE_READING;
		}
		readConfiguration(isWriteMode); 
	}
	
	/**
	 * Convenience method for reading a property value of this configuration object effectively
	 * <br/>It will return {@code null} if the property does not exist
	 * @param key A key to retrieve a property value of this configuration object
	 * @return The property value or {@code null} if the property does not exist.
	 */
	protected String readProperty(String key) {
		return readProperty(key, null);
	}
	
	/**
	 * Convenience method for reading a property value of this configuration object effectively
	 * <br/>It will return @{code defaultValue} if the property does not exist
	 * @param key A key to retrieve a property value of this configuration object
	 * @param defaultValue A default value if the configured property does not exist
	 * @return The property value or {@code defaultValue} if the property does not exist.
	 */
	protected String readProperty(String key, String defaultValue) {
		return getPropertyValue(key, defaultValue).getValue();
	}
	
	/**
	 * Convenience method for reading a property value of this configuration object effectively
	 * <br/> It will return @{code defaultValue} if the property does not exist
	 * @param key A key to retrieve a property value of this configuration object
	 * @param defaultValue A default value for {@code Boolean} configuration property;
	 * It will be return @{code defaultValue} if the property does not exist
	 * @return {@code A value of the configuration property parsed to boolean primitive} or {@code defaultValue} if the property
	 * does not exist.
	 */
	protected boolean readBooleanProperty(String key, boolean defaultValue) {
		// An absent property yields defaultValue; any present text other than "true" in any case
		// parses to false.
		String value = readProperty(key, null);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * Convenience method for reading a property value of this configuration object effectively
	 * <br/> It will return {@code null} if the property does not exist
	 * @param key A key to retrieve a property value of this configuration object
	 * @return {@code A value of the configuration property parsed to Integer object} or {@code null} if the property
	 * does not exist.
	 */
	protected Integer readIntegerProperty(String key) {
		Integer result = null;
		String dbValue = readProperty(key);
		// Empty or unparsable text yields null; a parse failure is only logged, never thrown.
		if (!CfgUtils.isEmpty(dbValue)) {
			try {
				result = Integer.parseInt(dbValue);
			} catch (NumberFormatException e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Could not parse the value:{} of the configured property: {} as Integer", dbValue, key);
				}
			}
		}
		return result;
	}
	
	/**
	 * Convenience method for reading a property value of this configuration object effectively.
	 * It returns a string array
	 * <br/> It will return {@code null} if the property does not exist
	 * @param key A key to retrieve a property value of this configuration object
	 * @return A {@code String[]}-Value of the property or {@code null} if the property does not exist.
	 */
	protected String[] readArrayProperty(String key) {
		return getPropertyValue(key, null).getValues();
	}
	
	
	
	/**
	 * Convenience method for setting property.
	 * @param key The property key
	 * @param value The property value
	 */
	protected void setProperty(String key, String value) {
		// propertySetter is set only by createConfiguration, so every setProperty overload must be
		// called after it.
		propertySetter.setProperty(key, value);
	}
	
	/**
	 * Convenience method for setting property.
	 * @param key The property key
	 * @param values The property value Array
	 */
	protected void setProperty(String key, String[] values) {
		propertySetter.setProperty(key, values);
	}
	
	
	/**
	 * Convenience method for setting property.
	 * @param key The property key
	 * @param value The property value which will be converted to a string by {@code toString()};
	 * a {@code null} value is passed on as a {@code null} string
	 */
	protected void setProperty(String key, Boolean value) {
		if (value != null) {
			propertySetter.setProperty(key, value.toString());
		} else {
			propertySetter.setProperty(key, (String)null);
		}
	}
	
	
	/**
	 * Convenience method for setting property.
	 * @param key The property key
	 * @param value The property value which will be converted to a string by {@code toString()};
	 * a {@code null} value is passed on as a {@code null} string
	 */
	protected void setProperty(String key, Integer value) {
		if (value != null) {
			propertySetter.setProperty(key, value.toString());
		} else {
			propertySetter.setProperty(key, (String)null);
		}
	}
	
	/**
	 * This method is special which gets invoked when the anonymous sub cfg object is loading.
	 * 
	 * Note: Implementations should ensure that this method is idempotent;
	 * i.e if it was called multiple times, it should always work the same
	 */
	protected abstract void readConfiguration();
	
	/**
	 * This method is special which gets invoked when the anonymous sub cfg object is loading.
	 * 
	 * Note: Implementations should ensure that this method is idempotent;
	 * i.e if it was called multiple times, it should always work the same
	 * @param isWriteMode set to true to enable writing mode (which stands for configuring new sub objects);
	 * otherwise set to false for reading mode.
	 */
	protected abstract void readConfiguration(boolean isWriteMode);

	
	/**
	 * Creates and writes this anonymous sub configuration under the given parent.
	 * 
	 */
	protected abstract void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException ;


	/**
	 * Mark this configuration for writing.
	 * <br />See {@link #writeConfiguration()}
	 * 
	 * Note: This should be only invoked by {@link #createAndWriteConfiguration(SAML2CfgObject, String)}
	 * @param parent parent
	 * @param subPath relative sub path
	 * @throws CfgStorageException 
	 */
	protected void createConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException  {
		// Objects built for reading, or already written, cannot be created again.
		if (this.state != STATE_WRITING) {
			throw new IllegalStateException("This anonymous sub configuration is intended only for reading");
		}
		
		setCfgPath(new StringBuilder(String.valueOf(parent.getCfgPath())).append("/").append(subPath).toString());
		
		if (this.isWritingNewAnonymousSubNode) {
			createAndSetAnonymousSubCfg();
		} else {
			createAndSetAnonymousPropertySheet();
		}
		// Fetched after the sheet or sub node exists, so the setter targets the newly created
		// storage.
		this.propertySetter = getPropertySetter();
	}

	/**
	 * 
	 * Write anonymous sub configuration.
	 * 
	 * Note: This should be only invoked by {@link #createAndWriteConfiguration(SAML2CfgObject, String)}
	 */
	protected void writeConfiguration() throws CfgStorageException {
		// Write is allowed once, and only in the writing state; afterwards the object is marked
		// written.
		if (this.state == STATE_READING) {
			throw new IllegalStateException("This anonymous sub configuration is intended only for reading");
		}
		if (this.state == STATE_WRITTEN) {
			throw new IllegalStateException("This anonymous sub configuration is already written");
		}
		super.write(propertySetter);
		this.state = STATE_WRITTEN;
	}

	

}
