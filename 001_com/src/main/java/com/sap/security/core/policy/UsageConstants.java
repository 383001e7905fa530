/*
 * Collects five usage values as string constants, each given with the wsp prefix, for code that
 * implements or refers to this interface.
 */
package com.sap.security.core.policy;

public interface UsageConstants {

  // Usage Constants 
  public final static String USAGE_REQUIRED = "wsp:Required";
  public final static String USAGE_REJECTED = "wsp:Rejected";
  public final static String USAGE_OPTIONAL = "wsp:Optional";

  public final static String USAGE_OBSERVED = "wsp:Observed";
  public final static String USAGE_IGNORED = "wsp:Ignored";
  
}
