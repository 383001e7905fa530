/*
 * Builds logging categories as a tree: SAML under the system security category, with
 * configuration, assertion store and processing children, and two trace categories under a private
 * TraceFlag parent. Static fields initialize in textual order, so each parent must be declared
 * before its children.
 */
package com.sap.security.api.saml.service;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.tc.logging.Category;

/**
 * Holds the categories for Logging and Tracing
 *
 */
public class LoggingCategories {

  /**
   * SAML related logging categories
   */
  public static final Category SAML = Category.getCategory(LoggingHelper.SYS_SECURITY, "SAML");
  public static final Category SAML_CONFIGURATION = Category.getCategory(SAML, "Configuration");
  public static final Category SAML_ASSERTIONSTORE = Category.getCategory(SAML, "AssertionStore");
  public static final Category SAML_PROCESSING = Category.getCategory(SAML, "Processing"); 
  
    
  /**
   * SAML related tracing flags
   */
  private static final Category TRACE_FLAG = Category.getCategory(SAML, "TraceFlag");
  /**
   * TRACE_FLAG is private, so callers can reach only these two children and not their parent.
   */
  public static final Category TRACE_CMACCESS = Category.getCategory(TRACE_FLAG, "ConfigurationManagerAccess");
  public static final Category TRACE_HEXDUMP = Category.getCategory(TRACE_FLAG, "Hexdump");


}
