/*
 * Holds a UME attribute with a default value for identity federation via a trusted IdP, stored as
 * four string properties: name, namespace, alias and default value. Writing creates the sub
 * configuration under a parent and sets all four, nulls included. Reading restores them, and when
 * no alias was stored but a name was, it takes the alias from the matching UME attribute of the
 * trusted IdP two parents up. If no match exists, it logs a warning. That lookup works only when
 * the object was built with its identity federation parent, and that parent's own parent is a
 * SAML2TrustedIdPImpl.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2AnonymousSubCfgObjectBase;
import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.SAML2TrustedIdPImpl;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2DefaultAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2DefaultAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a UME attribute with a default value for identity federation via trusted IdP.
 * 
 */
public class SAML2DefaultAttributeTrustedIdPImpl extends SAML2AnonymousSubCfgObjectBase implements
    SAML2DefaultAttributeTrustedIdP, SAML2DefaultAttributeTrustedIdPSetter {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(SAML2DefaultAttributeTrustedIdPImpl.class);

  private static final String TOSTRING_PATTERN = "UME attribute alias: {0}, UME attribute name: {1}, UME attribute namespace: {2}, default value: {3}, cfg path: {4}";

  private static final String KEY_UME_ATTRIBUTE_NAME = "ume_attr_name";
  private static final String KEY_UME_ATTRIBUTE_NAMESPACE = "ume_attr_namespace";
  private static final String KEY_UME_ATTRIBUTE_ALIAS = "ume_attr_alias";
  private static final String KEY_DEFAULT_ATTRIBUTE_VALUE = "default_attr_value";
  private String umeAttrName;
  private String umeAttrNamespace;
  private String umeAttrAlias;
  private String defaultValue;

  public SAML2DefaultAttributeTrustedIdPImpl() {
    super();
  }

  public SAML2DefaultAttributeTrustedIdPImpl(final SAML2CfgObject parentCfgObject, String cfgPath,
      String propertySheetName) {
    super(parentCfgObject, cfgPath, propertySheetName);
  }

  public SAML2DefaultAttributeTrustedIdPImpl(final SAML2CfgObject parentCfgObject, String cfgPath,
      String propertySheetName, boolean isWriteMode) {
    super(parentCfgObject, cfgPath, propertySheetName, isWriteMode);
  }

  @Override
  protected void createAndWriteConfiguration(final SAML2CfgObject parent, final String subPath)
      throws CfgStorageException {
    super.createConfiguration(parent, subPath);
    // The alias is written too, so an alias that reading derived from the trusted IdP is stored on
    // the next write.
    setProperty(KEY_UME_ATTRIBUTE_ALIAS, this.umeAttrAlias);
    setProperty(KEY_UME_ATTRIBUTE_NAME, this.umeAttrName);
    setProperty(KEY_UME_ATTRIBUTE_NAMESPACE, this.umeAttrNamespace);
    setProperty(KEY_DEFAULT_ATTRIBUTE_VALUE, this.defaultValue);
    super.writeConfiguration();
  }

  @Override
  protected void readConfiguration() {
    readConfiguration(false);
  }

  @Override
  protected void readConfiguration(boolean isWriteMode) {
    // The name and namespace are read before the alias, because the alias fallback below needs
    // both.
    this.umeAttrName = readProperty(KEY_UME_ATTRIBUTE_NAME);
    this.umeAttrNamespace = readProperty(KEY_UME_ATTRIBUTE_NAMESPACE);
    this.defaultValue = readProperty(KEY_DEFAULT_ATTRIBUTE_VALUE);

    this.umeAttrAlias = readProperty(KEY_UME_ATTRIBUTE_ALIAS);
    // The lookup runs only when the alias is absent and the name is present. The namespace may be
    // null and is passed on unchanged.
    if ((this.umeAttrAlias == null) && (this.umeAttrName != null)) {
      // no alias stored: look it up in the UME attributes of the trusted IdP two levels up
      SAML2CfgObject identityFederationCfgObject = this.getParentCfgObject();
      // When either parent is missing, for example after the no-argument constructor, the lookup
      // is skipped silently and the alias stays null.
      if (identityFederationCfgObject != null) {
        SAML2CfgObject trustedIdPCfgObject = identityFederationCfgObject.getParentCfgObject();
        if (trustedIdPCfgObject != null) {
          // The grandparent is cast to SAML2TrustedIdPImpl. A grandparent of any other type throws
          // ClassCastException here.
          SAML2CfgUMEAttribute umeAttribute = ((SAML2TrustedIdPImpl) trustedIdPCfgObject).getUMEAttribute(
              this.umeAttrName, this.umeAttrNamespace);
          if (umeAttribute != null) {
            this.umeAttrAlias = umeAttribute.getAlias();
          } else if (logger.isWarnEnabled()) {
            logger
                .warn(
                    "The configured UME attribute with name: {} and namespace: {}, cannot be found in the UME attributes defined in the local provider configuration",
                    this.umeAttrName, this.umeAttrNamespace);
          }
        }
      }
    }
  }

  @Override
  public String getUMEAttributeAlias() {
    return this.umeAttrAlias;
  }

  @Override
  public String getUMEAttributeName() {
    return this.umeAttrName;
  }

  @Override
  public String getUMEAttributeNamespace() {
    return this.umeAttrNamespace;
  }

  @Override
  public void setUMEAttributeAlias(String alias) {
    this.umeAttrAlias = alias;
  }

  @Override
  public void setUMEAttributeName(String name) {
    this.umeAttrName = name;
  }

  @Override
  public void setUMEAttributeNamespace(String namespace) {
    this.umeAttrNamespace = namespace;
  }

  @Override
  public String toString() {
    // The alias comes first in the pattern, ahead of the name and the namespace.
    return MessageFormat.format(TOSTRING_PATTERN, this.umeAttrAlias, this.umeAttrName, this.umeAttrNamespace,
        this.defaultValue, super.toString());
  }

  @Override
  public void setDefaultValue(String value) {
    this.defaultValue = value;
  }

  @Override
  public String getDefaultValue() {
    return this.defaultValue;
  }
}
