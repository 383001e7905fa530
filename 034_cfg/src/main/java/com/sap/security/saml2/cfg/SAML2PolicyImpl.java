/*
 * Gives a read view of one stored SAML2 policy at a configuration path with the "policy" property
 * sheet. The name, type and the HTTP and HTTPS authentication context lists are read from
 * properties on every call. The per-IdP customized data under trusted_idps_customized_data is
 * loaded once into a map keyed by IdP name, and cleanCachedObjects drops it again. Access to that
 * map is synchronized, and getModifiablePolicy wraps this object for changes.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2PolicyType;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Policy;
import com.sap.security.saml2.cfg.interfaces.read.SAML2PolicyIdPCustomizedData;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiablePolicy;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2PolicyImpl extends SAML2UpdateableCfgObjectBase implements SAML2Policy {

  private static final String TOSTRING_PATTERN =
      "Policy Details: \n" + "Cfg Path: {0}, \n" + "Name: {1}, \n" + "Type: {2},\n"
          + "Authn Contexts HTTP: {3},\n" + "Authn Contexts HTTPS: {4},\n"
          + "Customized IdPs: {5}";

  private static final Logger logger = LoggerFactory.getLogger(SAML2PolicyImpl.class);

  protected static final String KEY_POLICY_NAME = "policy_name";

  protected static final String KEY_TYPE = "type";

  protected static final String KEY_AUTHN_CONTEXTS_HTTP = "authn_contexts_http";

  protected static final String KEY_AUTHN_CONTEXTS_HTTPS = "authn_contexts_https";

  /**
   * SAML2PoliciesConfigImpl also uses this sheet name to spot a policy creation from the end of an
   * event path.
   */
  protected static final String CFG_SHEET_NAME = "policy";

  protected static final String CFG_SUB_PATH_TRUSTED_IDPS_CUSTOMIZED_DATA =
      "trusted_idps_customized_data";

  /* lazy loaded */
  private Map<String, SAML2PolicyIdPCustomizedData> trustedIdPsCustomizedData;

  SAML2PolicyImpl(String cfgPath) {
    super(cfgPath, CFG_SHEET_NAME);
  }

  @Override
  protected synchronized void cleanCachedObjects() {
    // Resetting the map makes the next access reload it from storage.
    trustedIdPsCustomizedData = null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.security.saml2.cfg.interfaces.read.SAML2Policy#getAllIdPsCustomizedData()
   */
  @Override
  public synchronized List<SAML2PolicyIdPCustomizedData> getAllIdPsCustomizedData() {
    // The first access loads the map, and later calls reuse it until cleanCachedObjects clears it.
    if (trustedIdPsCustomizedData == null) {
      readTrustedIdPsCustomizedData();
    }

    // A new list is built on each call, so callers can change it without touching the cache,
    // though the elements are shared.
    List<SAML2PolicyIdPCustomizedData> result =
        new ArrayList<SAML2PolicyIdPCustomizedData>(trustedIdPsCustomizedData.values());
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.security.saml2.cfg.interfaces.read.SAML2Policy#getAuthnContextsForIdP(
   * java.lang.String)
   */
  @Override
  public synchronized List<String> getAuthnContextsForIdP(String idpName) {
    if (trustedIdPsCustomizedData == null) {
      readTrustedIdPsCustomizedData();
    }

    // idpName must not be null because it is compared with equals. The method returns null when no
    // IdP matches. The map keys are the same IdP names, so it finds the same entry as
    // getIdPCustomizedData.
    for (SAML2PolicyIdPCustomizedData trustedIdPAuthnContexts : trustedIdPsCustomizedData
        .values()) {
      if (idpName.equals(trustedIdPAuthnContexts.getIdPName())) {
        return trustedIdPAuthnContexts.getAuthnContexts();
      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.sap.security.saml2.cfg.interfaces.read.SAML2Policy#getIdPCustomizedData(
   * java.lang.String)
   */
  @Override
  public synchronized SAML2PolicyIdPCustomizedData getIdPCustomizedData(String idpName) {
    if (trustedIdPsCustomizedData == null) {
      readTrustedIdPsCustomizedData();
    }

    // Returns null when no customized data exists for that IdP name.
    return trustedIdPsCustomizedData.get(idpName);
  }

  @Override
  public List<String> getAuthnContextsHTTP() {
    // Read from storage on every call; nothing is cached here.
    return readMultiValueProperty(KEY_AUTHN_CONTEXTS_HTTP);
  }

  @Override
  public List<String> getAuthnContextsHTTPS() {
    return readMultiValueProperty(KEY_AUTHN_CONTEXTS_HTTPS);
  }

  @Override
  public SAML2PolicyType getType() {
    String typeString = readProperty(KEY_TYPE);
    // A missing or empty type means NONE. Otherwise the text is upper-cased with an English
    // locale, so lower-case text matches a constant name whatever the default locale. Text that
    // names no constant makes valueOf throw IllegalArgumentException.
    if (CfgUtils.isEmpty(typeString)) {
      return SAML2PolicyType.NONE;
    }
    return SAML2PolicyType.valueOf(typeString.toUpperCase(Locale.ENGLISH));
  }

  @Override
  public String getName() {
    return readProperty(KEY_POLICY_NAME);
  }

  private synchronized void readTrustedIdPsCustomizedData() {
    // A deleted policy refuses to load. Any getter that finds the map not yet loaded, including
    // toString, then throws.
    if (isStateDeleted()) {
      throw new IllegalStateException(
          "Policy is already deleted. Configuration path: " + getCfgPath());
    }

    // The map is created before reading, so a storage error leaves an empty map cached. That map
    // is not retried until cleanCachedObjects runs.
    trustedIdPsCustomizedData = new HashMap<String, SAML2PolicyIdPCustomizedData>();

    String[] sheets = null;
    try {
      sheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_TRUSTED_IDPS_CUSTOMIZED_DATA);
    } catch (CfgStorageException e) {
      logger.error("Could not load configuration for trusted idps authn contexts", e);
    }

    // A null result or the error above both mean there are no customized IdPs.
    if (sheets == null) {
      return;
    }

    for (String sheet : sheets) {
      // One object is built for each property sheet under the sub path.
      SAML2PolicyIdPCustomizedDataImpl trustedIdPCustomizedData =
          new SAML2PolicyIdPCustomizedDataImpl(this, CFG_SUB_PATH_TRUSTED_IDPS_CUSTOMIZED_DATA,
              sheet);

      String idpName = trustedIdPCustomizedData.getIdPName();
      // Entries without an IdP name are left out with a warning. If two sheets share an IdP name,
      // the later one is kept.
      if (CfgUtils.isEmpty(idpName) == false) {
        trustedIdPsCustomizedData.put(idpName, trustedIdPCustomizedData);
      } else {
        logger.warn("Could not read IdP customized configuration which does not have IdP name. "
            + "Policy name: {}. IdP customized data: {}", getName(), trustedIdPCustomizedData);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.security.saml2.cfg.interfaces.read.SAML2Policy#
   * getModifiablePolicy()
   */
  @Override
  public SAML2ModifiablePolicy getModifiablePolicy() throws SAML2ConfigurationException {
    // Each call returns a new wrapper around this policy.
    return new SAML2ModifiablePolicyImpl(this);
  }

  @Override
  public String toString() {
    // Values are read live, so this can trigger the lazy load and throw IllegalStateException for
    // a deleted policy.
    return MessageFormat.format(TOSTRING_PATTERN, super.toString(), getName(), getType(),
        getAuthnContextsHTTP(), getAuthnContextsHTTPS(), getAllIdPsCustomizedData());
  }

}
