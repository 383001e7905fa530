/*
 * Base for identity federation configurations stored under "identity_federations" below a parent,
 * in a "cfg" property sheet holding a supported flag and a NameID format. A byte state guards use.
 * The no-argument and value constructors, and the parent constructor with isWtiteMode true, start
 * in writing state; the parent constructor otherwise starts in reading state. Writing needs
 * createConfiguration or useExistingConfiguration first, because they obtain the property setter
 * that every setProperty overload uses. writeConfiguration then stores the two base properties,
 * passes the setter to write, and moves to written state. Subclasses implement
 * createAndWriteConfiguration(parent).
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederation;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationSetter;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SAML2IdentityFederationImpl extends SAML2CfgObject implements SAML2IdentityFederation,
    SAML2IdentityFederationSetter {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(SAML2IdentityFederationImpl.class);

  private static final String TOSTRING_PATTERN = "cfg path: {0}, is supported: {1}, nameId format: {2}";

  public static final String CFG_PATH_IDENTITY_FEDERATIONS = "identity_federations";
  private static final String CFG_PROPERTY_SHEET = "cfg";

  private static final String KEY_IS_SUPPORTED = "supported";
  private static final String KEY_NAMEID_FORMAT = "nameid_format";

  /**
   * In reading state, create, use and write all throw. In writing state, all three are allowed. In
   * written state, create, use and a second write all throw.
   */
  private static final byte STATE_READING = 2;
  private static final byte STATE_WRITING = 4;
  private static final byte STATE_WRITTEN = 8;

  private byte state;
  /**
   * This stays null until createConfiguration or useExistingConfiguration runs, so any setProperty
   * call before then throws NullPointerException.
   */
  private CfgPropertySetter propertySetter;

  private boolean isSupported;
  private String nameIdFormat;

  public SAML2IdentityFederationImpl() {
    // No cfg path is set here; createConfiguration derives it from the parent later.
    this.state = STATE_WRITING;
  }

  public SAML2IdentityFederationImpl(final SAML2CfgObject parentCfgObject, String cfgPath) {
    this(parentCfgObject, cfgPath, false);
  }

  public SAML2IdentityFederationImpl(final SAML2CfgObject parentCfgObject, String cfgPath, boolean isWtiteMode) {
    // The base always receives true here, while this object's own state follows isWtiteMode.
    super(parentCfgObject, cfgPath, CFG_PROPERTY_SHEET, true);
    if (isWtiteMode) {
      this.state = STATE_WRITING;
    } else {
      this.state = STATE_READING;
    }
  }

  public SAML2IdentityFederationImpl(final boolean isSupported, final String nameIdFormat) {
    this();

    this.isSupported = isSupported;
    this.nameIdFormat = nameIdFormat;
  }

  protected String readProperty(String key) {
    // The single-argument form passes null as the default value.
    return readProperty(key, null);
  }

  protected String readProperty(String key, final String defaultValue) {
    return getPropertyValue(key, defaultValue).getValue();
  }

  protected String[] readArrayProperty(String key) {
    return getPropertyValue(key, null).getValues();
  }

  protected void setProperty(String key, String value) {
    this.propertySetter.setProperty(key, value);
  }

  protected void setProperty(String key, String[] values) {
    this.propertySetter.setProperty(key, values);
  }

  protected void setProperty(String key, Boolean value) {
    // A null Boolean is stored as null; otherwise it is stored as "true" or "false".
    this.propertySetter.setProperty(key, value != null ? value + "" : null);
  }

  protected void setProperty(String key, boolean value) {
    this.propertySetter.setProperty(key, value + "");
  }

  protected void setProperty(String key, int value) {
    this.propertySetter.setProperty(key, value + "");
  }

  /**
   * Returns null both when the key is absent and when the stored text names no constant. For
   * example, a stored "FOO" for an enum without FOO is caught, logged at debug level, and yields
   * null.
   */
  protected Enum readEnumValue(String cfgKey, Class enumClass) {
    Enum result = null;

    String value = readProperty(cfgKey);
    if (value != null) {
      try {
        result = Enum.valueOf(enumClass, value);
      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          StringBuilder builder = new StringBuilder();
          builder.append("Failed to create instance for enum ").append(enumClass).append(" with value ").append(value)
              .append(". Error is: ").append(e.getMessage());
          logger.debug(builder.toString());
        }
      }
    }

    return result;
  }

  protected void readConfiguration(final boolean isWriteMode) {
    // Boolean.parseBoolean gives true only for "true" in any case, so a missing or malformed value
    // reads as false.
    this.isSupported = Boolean.parseBoolean(readProperty(KEY_IS_SUPPORTED));
    this.nameIdFormat = readProperty(KEY_NAMEID_FORMAT);
  }

  protected void readConfiguration() {
    readConfiguration(false);
  }

  protected abstract void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException;

  protected void createConfiguration(final SAML2CfgObject parent) throws CfgStorageException {
    // The message mentions reading, but the exception is also thrown once the object has been
    // written.
    if (this.state != STATE_WRITING) {
      throw new IllegalStateException("This anonymous sub configuration is intended only for reading");
    }

    // The path is the parent path plus "/identity_federations"; for example, "a/b" becomes
    // "a/b/identity_federations".
    setCfgPath(parent.getCfgPath() + "/" + CFG_PATH_IDENTITY_FEDERATIONS);

    createAndSetAnonymousSubCfg();

    setCfgPropertySheet(CFG_PROPERTY_SHEET);
    this.propertySetter = getPropertySetter();
  }

  /**
   * Uses the given path as it is, with no new anonymous sub configuration, but the same state rule
   * as createConfiguration applies.
   */
  protected void useExistingConfiguration(String cfgPath) {
    if (this.state != STATE_WRITING) {
      throw new IllegalStateException("This anonymous sub configuration is intended only for reading");
    }

    setCfgPath(cfgPath);

    setCfgPropertySheet(CFG_PROPERTY_SHEET);

    this.propertySetter = getPropertySetter();
  }

  protected void writeConfiguration() throws CfgStorageException {
    if (this.state == STATE_READING) {
      throw new IllegalStateException("This anonymous sub configuration is intended only for reading");
    } else if (this.state == STATE_WRITTEN) {
      throw new IllegalStateException("This anonymous sub configuration is already written");
    }

    // The base properties are set after whatever the subclass set, and everything is stored in one
    // write call.
    setProperty(KEY_IS_SUPPORTED, this.isSupported);
    setProperty(KEY_NAMEID_FORMAT, this.nameIdFormat);
    super.write(this.propertySetter);
    // The written state blocks a second write and any new create or use call on this object.
    this.state = STATE_WRITTEN;
  }

  @Override
  public String getNameIdFormat() {
    return this.nameIdFormat;
  }

  @Override
  public boolean isSupported() {
    return this.isSupported;
  }

  @Override
  public void setNameIdFormat(String nameIdFormat) {
    this.nameIdFormat = nameIdFormat;
  }

  @Override
  public void setSupported(Boolean isSupported) {
    // The Boolean is auto-unboxed, so passing null throws NullPointerException.
    this.isSupported = isSupported;
  }

  @Override
  public String toString() {
    // The cfg path comes first in the pattern, followed by the supported flag and the format.
    return MessageFormat.format(TOSTRING_PATTERN, super.toString(), this.isSupported, this.nameIdFormat);
  }
}
