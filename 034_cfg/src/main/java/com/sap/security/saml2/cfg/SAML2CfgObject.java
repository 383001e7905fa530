package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.storage.CfgObject;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

/**
 * Base for configuration objects; every instance binds to the storage supplied by the services
 * manager at construction time.
 */
public abstract class SAML2CfgObject extends CfgObject {

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so after deserialization the parent link is null and must not be relied on.
   */
  private transient SAML2CfgObject parentCfgObject;

  /**
   * Constructor.
   */
  protected SAML2CfgObject() {
    super(SAML2CfgServicesManager.getInstance().getCfgStorageInstance());
  }

  /**
   * Constructor.
   * 
   * @param cfgPath
   *          the configuration path
   * @param propertySheet
   *          the property sheet
   * @param isComplexCfg
   *          indicates that the configuration is complex
   */
  protected SAML2CfgObject(final String cfgPath, final String propertySheet, final boolean isComplexCfg) {
    // Top-level object with no parent.
    this(null, cfgPath, propertySheet, isComplexCfg);
  }

  /**
   * Constructor.
   * 
   * @param parent
   *          the parent SAML2CfgObject for the configuration object
   * @param cfgPath
   *          the configuration path
   * @param propertySheet
   *          the property sheet
   * @param isComplexCfg
   *          indicates that the configuration is complex
   */
  protected SAML2CfgObject(final SAML2CfgObject parent, final String cfgPath, final String propertySheet,
      final boolean isComplexCfg) {
    super(SAML2CfgServicesManager.getInstance().getCfgStorageInstance(), cfgPath, propertySheet, isComplexCfg);
    this.parentCfgObject = parent;
  }

  public SAML2CfgObject getParentCfgObject() {
    return parentCfgObject;
  }

}
