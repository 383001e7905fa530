/*
 * Holds a constant SAML2 attribute, made of a name, a value and a format, that is mapped into
 * response assertions, and stores it as three string properties. Writing creates the sub
 * configuration under a parent, sets the name, the value and the format's name, then writes them.
 * Reading restores the three fields and converts the stored format name back through
 * SAML2AttributeFormat.getAttributeFormat.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2AnonymousSubCfgObjectBase;
import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.SAML2AttributeFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ConstantAttributeTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ConstantAttributeTrustedSPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;

/**
 * Is used to specify constant entries to be mapped in response assertions.
 *
 */
public class SAML2ConstantAttributeTrustedSPImpl extends SAML2AnonymousSubCfgObjectBase
    implements SAML2ConstantAttributeTrustedSP, SAML2ConstantAttributeTrustedSPSetter {

  private static final String TOSTRING_PATTERN = "SAML2 attribute name: {0}, SAML2 attribute format: {1}, SAML2 attribute value: {2}, cfg path: {3}";
  private static final String KEY_SAML2_ATTRIBUTE_NAME = "saml2_attr_name";
  private static final String KEY_SAML2_ATTRIBUTE_VALUE = "saml2_attr_value";
  private static final String KEY_SAML2_ATTRIBUTE_FORMAT = "saml2_attr_format";

  private String saml2AttrName;
  private String saml2AttrValue;
  private SAML2AttributeFormat saml2AttrFormat;

  public SAML2ConstantAttributeTrustedSPImpl() {
    super();
  }

  public SAML2ConstantAttributeTrustedSPImpl(String cfgPath, String propertySheetName, boolean isWriteMode) {
    super(cfgPath, propertySheetName, isWriteMode);
  }

  public SAML2ConstantAttributeTrustedSPImpl(final SAML2CfgObject parentCfgObject, String cfgPath,
      String propertySheetName, boolean isWriteMode) {
    super(parentCfgObject, cfgPath, propertySheetName, isWriteMode);
  }

  @Override
  public String getSAML2AttributeName() {
    return this.saml2AttrName;
  }

  @Override
  public String getSAML2AttributeValue() {
    return this.saml2AttrValue;
  }

  @Override
  public void setSAML2AttributeName(String attributeName) {
    this.saml2AttrName = attributeName;
  }

  @Override
  public void setSAML2AttributeValue(String attributeValue) {
    this.saml2AttrValue = attributeValue;
  }

  @Override
  public void setSAML2AttributeFormat(SAML2AttributeFormat format) {
    this.saml2AttrFormat = format;
  }

  @Override
  public SAML2AttributeFormat getSAML2AttributeFormat() {
    return this.saml2AttrFormat;
  }

  @Override
  protected void readConfiguration() {
    // Reads in non-write mode.
    readConfiguration(false);
  }

  @Override
  protected void readConfiguration(boolean isWriteMode) {
    // The name and value are overwritten on every read, with null when they are absent.
    this.saml2AttrName = readProperty(KEY_SAML2_ATTRIBUTE_NAME);
    this.saml2AttrValue = readProperty(KEY_SAML2_ATTRIBUTE_VALUE);
    String dbSAML2AttributeFormat = readProperty(KEY_SAML2_ATTRIBUTE_FORMAT);
    // Only a stored format that CfgUtils.isEmpty does not reject is converted. Otherwise
    // saml2AttrFormat keeps its previous value, which is null on a new object.
    if (!CfgUtils.isEmpty(dbSAML2AttributeFormat)) {
      this.saml2AttrFormat = SAML2AttributeFormat.getAttributeFormat(dbSAML2AttributeFormat);
    }
  }

  @Override
  protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException {
    // The sub configuration is created under parent at subPath before the three properties are set
    // on it.
    super.createConfiguration(parent, subPath);
    setProperty(KEY_SAML2_ATTRIBUTE_NAME, this.saml2AttrName);
    setProperty(KEY_SAML2_ATTRIBUTE_VALUE, this.saml2AttrValue);
    // The format is stored by getName, and a null format is stored as null. Reading relies on
    // getAttributeFormat accepting that same name, so the value survives a write and read cycle.
    setProperty(KEY_SAML2_ATTRIBUTE_FORMAT, this.saml2AttrFormat != null ? this.saml2AttrFormat.getName() : null);
    super.writeConfiguration();
  }

  @Override
  public String toString() {
    // The pattern orders the fields as name, format and value, so the arguments follow that order
    // rather than the order of the fields.
    return MessageFormat.format(TOSTRING_PATTERN, this.saml2AttrName, this.saml2AttrFormat, this.saml2AttrValue,
        super.toString());
  }
}
