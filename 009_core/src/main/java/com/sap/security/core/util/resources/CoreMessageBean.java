package com.sap.security.core.util.resources;

import com.sap.security.core.util.ResourceBean;

import java.util.Locale;

/**
 * Class CoreMessageBean gives access to the UME core message resources for a given locale.
 */
public class CoreMessageBean extends ResourceBean {

  public final static String beanId   = "coreMessagesBeanId";

  /**
   * This is the base name of the resource bundle.
   */
  private final static String baseName = "com.sap.security.core.util.resources.coreMessages";

  public final static String COMPANY_CONCEPT_ALL_COMPANIES = "COMPANY_CONCEPT_ALL_COMPANIES";
  public final static String COMPANY_CONCEPT_NO_COMPANY = "COMPANY_CONCEPT_NO_COMPANY";
  public final static String INCONSISTENT_ENTITY = "INCONSISTENT_ENTITY";
  public final static String DATASOURCE_SUBSTRING = "DS_";

  /**
   * Creates a new CoreMessageBean instance. <br>
   * 
   * @param locale The locale for which the CoreMessageBean is
   *          instantiated.
   */
  public CoreMessageBean(Locale locale) {
    // The locale and the bundle base name are handed to ResourceBean, which does the lookup.
    super(locale, baseName);
  }

  /**
   * Returns a new CoreMessageBean instance. <br>
   * 
   * @param locale The locale for which the CoreMessageBean is
   *          instantiated.
   * @return A new CoreMessageBean instance.
   */
  public synchronized static CoreMessageBean getInstance(Locale locale) {
    // Every call builds a fresh bean, so two calls with the same locale never return the same
    // instance.
    return new CoreMessageBean(locale);
  }

}
