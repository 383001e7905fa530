/*
 * Holds one authorization attribute for identity federation via a trusted SP and maps it to and
 * from properties of its configuration sheet. The attribute has a SAML2 attribute name, an
 * authorization type and a filter list. createAndWriteConfiguration creates the sub configuration
 * under a parent, sets the properties and writes them. readConfiguration restores the fields,
 * turning the stored type name back into the enum and the stored array back into a list.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2AnonymousSubCfgObjectBase;
import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.SAML2AuthorizationAttributeOption;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2AuthorizationAttributeTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2AuthorizationAttributeTrustedSPSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents authorization attribute in the SAML assertion for identity federation via trusted SP, with its
 * SAML2 attribute name, authorization type and filter.
 * 
 */
public class SAML2AuthorizationAttributeTrustedSPImpl extends SAML2AnonymousSubCfgObjectBase implements
    SAML2AuthorizationAttributeTrustedSP, SAML2AuthorizationAttributeTrustedSPSetter {
  private static final String TOSTRING_PATTERN = "SAML2 attribute name: {0}, authorization type: {1}, filter: {2}, cfg path: {3}";
  private static final String KEY_ATTRIBUTE_NAME = "attr_name";
  private static final String KEY_AUTHORIZATION_TYPE = "authz_type";

  private static final String KEY_FILTER = "filter";
  private String attrName;
  private SAML2AuthorizationAttributeOption authzType;
  private List<String> filter;

  public SAML2AuthorizationAttributeTrustedSPImpl() {
    super();
  }

  public SAML2AuthorizationAttributeTrustedSPImpl(SAML2CfgObject parentCfgObject, String cfgPath,
      String propertySheetName) {
    super(parentCfgObject, cfgPath, propertySheetName);
  }

  public SAML2AuthorizationAttributeTrustedSPImpl(SAML2CfgObject parentCfgObject, String cfgPath,
      String propertySheetName, boolean isWriteMode) {
    super(parentCfgObject, cfgPath, propertySheetName, isWriteMode);
  }

  @Override
  protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException {
    super.createConfiguration(parent, subPath);

    // The attribute name is written even when it is null, whereas the type and the filter are
    // skipped when null.
    setProperty(KEY_ATTRIBUTE_NAME, this.attrName);

    if (this.authzType != null) {
      setProperty(KEY_AUTHORIZATION_TYPE, this.authzType.name());
    }

    if (this.filter != null) {
      // The sized array selects the String[] overload of setProperty. An empty filter is stored as
      // a zero-length array.
      setProperty(KEY_FILTER, this.filter.toArray(new String[this.filter.size()]));
    }
    super.writeConfiguration();
  }

  @Override
  protected void readConfiguration(boolean isWriteMode) {
    // A missing type or filter leaves the matching field unchanged, but the name is always
    // overwritten, with null if it is absent.
    this.attrName = readProperty(KEY_ATTRIBUTE_NAME);

    String dbAuthzType = readProperty(KEY_AUTHORIZATION_TYPE);
    if (dbAuthzType != null) {
      // valueOf throws IllegalArgumentException for an unknown stored name, so the filter is not
      // read in that case.
      this.authzType = SAML2AuthorizationAttributeOption.valueOf(dbAuthzType);
    }

    String[] dbFilter = readArrayProperty(KEY_FILTER);
    if (dbFilter != null) {
      // Unlike the trusted-IdP attribute, an empty stored array is kept as an empty, fixed-size
      // list.
      this.filter = Arrays.asList(dbFilter);
    }
  }

  @Override
  protected void readConfiguration() {
    readConfiguration(false);
  }

  @Override
  public SAML2AuthorizationAttributeOption getAuthorizationType() {
    return this.authzType;
  }

  @Override
  public List<String> getFilter() {
    // A null filter is replaced once by an empty list, so callers get an empty read-only view
    // instead of null.
    if (this.filter == null) {
      this.filter = new ArrayList<String>(0);
    }

    return Collections.unmodifiableList(this.filter);
  }

  @Override
  public String getSAML2AttributeName() {
    return this.attrName;
  }

  @Override
  public void setAuthorizationType(SAML2AuthorizationAttributeOption type) {
    this.authzType = type;
  }

  @Override
  public void setFilter(List<String> filter) {
    this.filter = filter;
  }

  @Override
  public void setSAML2AttributeName(String name) {
    this.attrName = name;
  }

  @Override
  public String toString() {
    // The filter is printed through the list's toString, for example "[a, b]".
    return MessageFormat.format(TOSTRING_PATTERN, this.attrName, this.authzType, this.filter, super.toString());
  }
}
