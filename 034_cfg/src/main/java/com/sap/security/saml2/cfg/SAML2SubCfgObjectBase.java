package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

/**
 *
 * Anonymous sub configuration object which contains only configuration write
 * and read support. This object isn't directly accessible in the configuration
 * tree, but is meant for being used in a parent configuration element for a
 * certain point within the configuration tree.
 *
 */
public abstract class SAML2SubCfgObjectBase extends SAML2CfgObject {
	private static final String CFG_PROPERTY_SHEET = "cfg";

	/**
	 * State moves from writing to written exactly once. Reading objects never leave the reading
	 * state.
	 */
	private static final byte STATE_READING = 2;
	private static final byte STATE_WRITING = 4;
	private static final byte STATE_WRITTEN = 8;

	private byte state;

	private CfgPropertySetter propertySetter;

	/**
	 * Empty constructor intended for "writing" purposes
	 */
	public SAML2SubCfgObjectBase() {
		this.state = STATE_WRITING;
	}

	/**
	 * Constructor intended for "reading" purposes
	 */
	public SAML2SubCfgObjectBase(SAML2CfgObject parent, String subPath) {
		// The path is "<parent path>/<subPath>" with the fixed property sheet "cfg".
		super(parent.getCfgPath() + "/" + subPath, CFG_PROPERTY_SHEET, true);
		this.state = STATE_READING;
		// Called before the subclass constructor body runs. Subclass fields with initializers
		// would overwrite what is read here.
		readConfiguration();
	}

	/**
	 * reads configuration property from internal property sheet
	 */
	protected String readProperty(String key) {
		return readProperty(key, null);
	}

	protected String readProperty(String key, String defaultValue) {
		return getPropertyValue(key, defaultValue).getValue();
	}

	protected String[] readArrayProperty(String key) {
		return getPropertyValue(key, null).getValues();
	}

	/**
	 * writes configuration property to internal property sheet
	 */
	protected void setProperty(String key, String value) {
		// Only valid after createConfiguration has set propertySetter; before that, propertySetter
		// is null.
		propertySetter.setProperty(key, value);
	}

	protected void setProperty(String key, String[] values) {
		propertySetter.setProperty(key, values);
	}

	protected void setProperty(String key, boolean value) {
		// Stored as the text "true" or "false".
		propertySetter.setProperty(key, "" + value);
	}

	protected void setProperty(String key, int value) {
		// Stored as decimal text, e.g. 42 becomes "42".
		propertySetter.setProperty(key, "" + value);
	}

	protected abstract void readConfiguration();

	protected abstract void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException;

	protected void createConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException {
		if (this.state != STATE_WRITING) {
			throw new IllegalStateException("This anonymous sub configuration is intended only for reading");
		}
		setCfgPath(parent.getCfgPath() + "/" + subPath);
		setCfgPropertySheet(CFG_PROPERTY_SHEET);
		propertySetter = getPropertySetter();
	}

	protected void writeConfiguration() throws CfgStorageException {
		if (this.state == STATE_READING) {
			throw new IllegalStateException("This anonymous sub configuration is intended only for reading");
		}
		// A second write is rejected, so each writing object can be stored only once.
		if (this.state == STATE_WRITTEN) {
			throw new IllegalStateException("This anonymous sub configuration is already written");
		}
		super.write(propertySetter);
		// Set only after the write succeeds, so a failed write can be retried.
		this.state = STATE_WRITTEN;
	}

}
