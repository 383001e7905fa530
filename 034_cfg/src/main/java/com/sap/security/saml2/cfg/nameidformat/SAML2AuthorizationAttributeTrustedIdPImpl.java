/*
 * Holds one authorization attribute for identity federation via a trusted IdP and copies it
 * between its fields and the "cfg" property sheet. The attribute has an authorization type, a list
 * of authorization names and a list of rule entries. readConfiguration fills the fields from the
 * stored properties and builds one SAML2RuleEntryImpl for each sheet found under "rule_entries".
 * createAndWriteConfiguration goes the other way: it creates the sheet under a parent, writes the
 * scalar properties, then replaces every stored rule entry with the current list. The getters
 * return read-only views and put an empty list in place of a field that was never read or set.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2AnonymousSubCfgObjectBase;
import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.SAML2AuthorizationAttributeOption;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2AuthorizationAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2RuleEntry;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2AuthorizationAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2RuleEntrySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents authorization attribute in the SAML assertion received by identity
 * federation via trusted IdP, with its authorization type, authorization names
 * and rule entries.
 * 
 * @see SAML2AuthorizationAttributeOption
 * 
 */
public class SAML2AuthorizationAttributeTrustedIdPImpl extends SAML2AnonymousSubCfgObjectBase implements
    SAML2AuthorizationAttributeTrustedIdP, SAML2AuthorizationAttributeTrustedIdPSetter {
  private static final String TOSTRING_PATTERN = "rule: {0}, authorization type: {1}, authorization names: {2}, cfg path: {3}";
  private static final Logger logger = LoggerFactory.getLogger(SAML2AuthorizationAttributeTrustedIdPImpl.class);

  private static final String CFG_SHEET_NAME = "cfg";
  private static final String CFG_SUB_PATH_RULE_ENTRIES = "rule_entries";

  private static final String KEY_AUTHORIZATION_NAMES = "authz_names";
  private static final String KEY_AUTHORIZATION_TYPE = "authz_type";

  private SAML2AuthorizationAttributeOption authzType;
  private List<String> authzNames;

  /**
   * Raw because it holds either the SAML2RuleEntryImpl objects built by readConfiguration or the
   * SAML2RuleEntrySetter list passed to setRules, while getRules returns it typed as
   * SAML2RuleEntry.
   */
  @SuppressWarnings("rawtypes")
  private List ruleEntries;

  public SAML2AuthorizationAttributeTrustedIdPImpl() {
    super(CFG_SHEET_NAME);
  }

  public SAML2AuthorizationAttributeTrustedIdPImpl(String cfgPath) {
    super(cfgPath, CFG_SHEET_NAME);
  }

  public SAML2AuthorizationAttributeTrustedIdPImpl(String cfgPath, boolean isWriteMode) {
    super(cfgPath, CFG_SHEET_NAME, isWriteMode);
  }

  @Override
  protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath) throws CfgStorageException {
    // The sub configuration is created under parent at subPath before any property is set on it.
    super.createConfiguration(parent, subPath);

    // With no type set, no authz_type key is written, and reading the entry back leaves authzType
    // null.
    if (this.authzType != null) {
      setProperty(KEY_AUTHORIZATION_TYPE, this.authzType.name());
    }
    // A null list passes null to setProperty and an empty list passes a zero-length array. Both
    // come back as an unset authzNames, because readConfiguration ignores empty arrays.
    String[] dbAuthzNames = null;
    if (this.authzNames != null) {
      dbAuthzNames = new String[this.authzNames.size()];
      this.authzNames.toArray(dbAuthzNames);
    }
    setProperty(KEY_AUTHORIZATION_NAMES, dbAuthzNames);

    // The parent sheet is written before the rule entries, because each rule entry is created with
    // this object as its parent.
    super.writeConfiguration();

    // Stored entries are deleted first, so the stored set matches the current list instead of
    // adding to entries from an earlier write.
    deleteSubConfiguration(CFG_SUB_PATH_RULE_ENTRIES);

    if (this.ruleEntries != null) {
      for (Object obj : ruleEntries) {
        // Null elements are skipped. Any other element must be a SAML2RuleEntryImpl, or the cast
        // throws ClassCastException.
        if (obj != null) {
          SAML2RuleEntryImpl ruleEntry = (SAML2RuleEntryImpl) obj;
          ruleEntry.createAndWriteConfiguration(this, CFG_SUB_PATH_RULE_ENTRIES);
        }
      }
    }
  }

  @Override
  @SuppressWarnings("rawtypes")
  protected void readConfiguration() {
    readConfiguration(false);
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected void readConfiguration(boolean isWriteMode) {
    // valueOf throws IllegalArgumentException for a stored name that matches no constant, which
    // ends the read before the names and rules are loaded.
    String dbAuthzType = readProperty(KEY_AUTHORIZATION_TYPE);
    if (dbAuthzType != null) {
      this.authzType = SAML2AuthorizationAttributeOption.valueOf(dbAuthzType);
    }

    String[] dbAuthzNames = readArrayProperty(KEY_AUTHORIZATION_NAMES);
    // An empty stored array leaves authzNames unchanged. Arrays.asList wraps the array in a
    // fixed-size list.
    if ((dbAuthzNames != null) && (dbAuthzNames.length > 0)) {
      this.authzNames = Arrays.asList(dbAuthzNames);
    }

    String[] ruleEntrySheets = null;
    // A storage failure is only logged. ruleEntries then keeps its previous value and the read
    // still completes.
    try {
      ruleEntrySheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_RULE_ENTRIES);
    } catch (CfgStorageException e) {
      SAML2AuthorizationAttributeTrustedIdPImpl.logger.error(
          "Could not load rule entries for authorization attributes", e);
    }
    if (ruleEntrySheets != null) {
      this.ruleEntries = new ArrayList();
      for (String ruleEntrySheet : ruleEntrySheets) {
        // Each sheet name becomes one rule entry, read in the same isWriteMode as this object.
        SAML2RuleEntryImpl ruleEntry = new SAML2RuleEntryImpl(this, CFG_SUB_PATH_RULE_ENTRIES, ruleEntrySheet,
            isWriteMode);
        this.ruleEntries.add(ruleEntry);
      }
    }
  }

  @Override
  public SAML2AuthorizationAttributeOption getAuthorizationType() {
    return this.authzType;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public List<SAML2RuleEntry> getRules() {
    // A null field is replaced once by an empty list, so callers never receive null.
    if (this.ruleEntries == null) {
      this.ruleEntries = new ArrayList(0);
    }

    return Collections.unmodifiableList(this.ruleEntries);
  }

  @Override
  public void setAuthorizationType(SAML2AuthorizationAttributeOption type) {
    this.authzType = type;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void setRules(List<SAML2RuleEntrySetter> rules) {
    this.ruleEntries = rules;
  }

  @Override
  public List<String> getAuthorizationNames() {
    if (this.authzNames == null) {
      this.authzNames = new ArrayList<String>(0);
    }

    return Collections.unmodifiableList(this.authzNames);
  }

  @Override
  public void setAuthorizationNames(List<String> authzNames) {
    this.authzNames = authzNames;
  }

  @Override
  public String toString() {
    // Rule entries and names are printed through their own toString, and the base description
    // supplies the cfg path.
    return MessageFormat.format(TOSTRING_PATTERN, this.ruleEntries, this.authzType, this.authzNames, super.toString());
  }
}
