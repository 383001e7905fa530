/*
 * Holds shared constants for the WS policy code: a logging category path and a matching logging
 * Category object, a specification URI and two integer severity levels.
 */
package com.sap.security.core.policy;

import com.sap.tc.logging.Category;

public class PolicyConstants {  

  public static final String LOGGING_CATEGORY = "/System/Security/WS/Policy";

  public final static String SPECVERSION_URI_1 = "http://schemas.xmlsoap.orig/ws/2002/xx/WS-PolicyAssertions";

  /**
   * The two severity values are used only where other code passes them; nothing here ties them to
   * the categories.
   */
  public final static int BUSINESS_SEVERITY = 200;
  public final static int BUSINESS_SEVERITY_FAILURE = 500;

  public static final Category BUSINESS_CATEGORY =
  Category.getCategory(Category.SYS_SECURITY,"WS/Policy");

}
