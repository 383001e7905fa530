/*
 * Holds the persistent NameID format settings for a trusted service provider: a type plus the
 * SPProvidedID UME attribute name and namespace. The constructors that take a parent let the base
 * class read first and then read these three keys. createAndWriteConfiguration creates the node
 * under the parent, sets the keys and ends with writeConfiguration.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatPersistentTrustedSPOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2NameIdFormatPersistentTrustedSPImpl extends SAML2NameIdFormatCfgObjectBaseTrustedSP implements SAML2NameIdFormatPersistentTrustedSP,
        SAML2NameIdFormatPersistentTrustedSPSetter {

  private final static String TOSTRING_PATTERN = "type: {0}, SPProvidedID UME attribute name: {1}, SPProvidedID UME attribute namespace: {2}, {3}";

  private final static Logger logger = LoggerFactory.getLogger(SAML2NameIdFormatPersistentTrustedSPImpl.class);

  private final static String CFG_SUB_PATH = "persistent";

  private static final String KEY_TYPE = "type";
  private static final String KEY_SP_PROVIDED_ID_UME_ATTR_NAME = "sp_provided_id_ume_attr_name";
  private static final String KEY_SP_PROVIDED_ID_UME_ATTR_NAMESPACE = "sp_provided_id_ume_attr_namespace";

  /**
   * USER_ATTRIBUTE stays in place when the stored type is missing or empty, and after the
   * no-argument constructor.
   */
  private NameIdFormatPersistentTrustedSPOption type = NameIdFormatPersistentTrustedSPOption.USER_ATTRIBUTE;
  private String spProvidedIdUMEAttributeName;
  private String spProvidedIdUMEAttributeNamespace;

  public SAML2NameIdFormatPersistentTrustedSPImpl() {
    super();
  }

  /**
   * Constructor for reading configuration.
   *
   * @param parent
   *            the parent configuration object
   */
  public SAML2NameIdFormatPersistentTrustedSPImpl(SAML2CfgObject parent) {
    super(parent, CFG_SUB_PATH);
    // Reads with write mode off, the same as calling the two-argument constructor with false.
    readConfiguration();

  }

  /**
   * Constructor for reading configuration.
   *
   * @param parent
   *            the parent configuration object
   */
  public SAML2NameIdFormatPersistentTrustedSPImpl(SAML2CfgObject parent, boolean isWriteMode) {
    super(parent, CFG_SUB_PATH, isWriteMode);
    readConfiguration(isWriteMode);
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder("SAML2NameIdFormatPersistentTrustedSPImpl, isWriteMode = ").append(
              isWriteMode).toString());
    }
  }

  /**
   * Reads the configuration of the persistent name id format object and all of its sub configuration objects.
   */
  @Override
  protected void readConfiguration() {
    readConfiguration(false);
  }

  @Override
  protected void readConfiguration(boolean isWriteMode) {

    // The base class reads its shared settings before this class reads its own three keys.
    super.readConfiguration(isWriteMode);

    String typeName = readProperty(KEY_TYPE);
    // An empty name counts as missing; a name that matches no constant makes valueOf throw
    // IllegalArgumentException.
    if (typeName != null && typeName.length() > 0) {
      type = NameIdFormatPersistentTrustedSPOption.valueOf(typeName);
    }
    spProvidedIdUMEAttributeName = readProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAME);
    spProvidedIdUMEAttributeNamespace = readProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAMESPACE);
  }

  /**
   * Creates the name id format object and all of its sub configuration objects in the configuration DB.
   *
   * @param parent
   *            The parent configuration object
   * @throws CfgStorageException
   *             if the configuration could not be persisted
   */
  @Override
  public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {

    // Creates this object's node under the parent at the persistent sub-path before any key is
    // set.
    super.createConfiguration(parent, CFG_SUB_PATH);
    // A null type skips the type key; if the key is then missing on the next read, the
    // USER_ATTRIBUTE default is kept.
    if (type != null) {
      setProperty(KEY_TYPE, type.name());
    }
    setProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAME, spProvidedIdUMEAttributeName);
    setProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAMESPACE, spProvidedIdUMEAttributeNamespace);

    // Runs last, after all three keys have been set.
    super.writeConfiguration();
  }

  @Override
  public NameIdFormatPersistentTrustedSPOption getType() {
    return type;
  }

  @Override
  public String getSPProvidedIdUMEAttributeName() {
    return spProvidedIdUMEAttributeName;
  }

  @Override
  public String getSPProvidedIdUMEAttributeNamespace() {
    return spProvidedIdUMEAttributeNamespace;
  }

  @Override
  public void setSPProvidedIdUMEAttributeName(String umeName) {
    this.spProvidedIdUMEAttributeName = umeName;
  }

  @Override
  public void setSPProvidedIdUMEAttributeNamespace(String umeNamespace) {
    this.spProvidedIdUMEAttributeNamespace = umeNamespace;
  }

  @Override
  public void setType(NameIdFormatPersistentTrustedSPOption type) {
    this.type = type;
  }

  @Override
  public SAML2NameIdFormat getNameIdFormat() {
    // Always PERSISTENT, whatever the type option holds.
    return SAML2NameIdFormat.PERSISTENT;
  }

  @Override
  public String toString() {
    // The base class output goes last, as {3}, after this class's three fields.
    String output = MessageFormat.format(TOSTRING_PATTERN, type, spProvidedIdUMEAttributeName,
            spProvidedIdUMEAttributeNamespace, super.toString());
    return output;
  }
}
