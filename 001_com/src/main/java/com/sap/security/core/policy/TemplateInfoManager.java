/*
 * Returns fixed sample policy lists and builds a description from the policy name alone; lang is
 * not used.
 */
package com.sap.security.core.policy;

import java.util.Arrays;
import java.util.List;

public class TemplateInfoManager {

  public TemplateInfoManager() {
  }
  
  public List getPolicyNames() {
    String[] demoPolices = new String[] {"WSS-Sign-Encrypt", "WSS-Sign", "WSS-Encrypt"};
    return Arrays.asList(demoPolices);
  }
  
  /**
   * Any feature other than the certificate one, null included, gets the username/encrypt pair;
   * each list is a fixed-size Arrays.asList view.
   */
  public List getPolicyNamesByFeature(String feature) {
    if ("AUTHENTICATION_MESSAGE_SECURITY_CERTIFICATE".equals(feature)) {
      String[] demoPolices = new String[] {"WSS-Sign-Encrypt", "WSS-Sign"};
      return Arrays.asList(demoPolices);
    }
    else {
      String[] demoPolices = new String[] {"WSS-Username", "WSS-Encrypt"};
      return Arrays.asList(demoPolices);
    }
  }
  
  public String getPolicyShortDescription(String policyName, String lang) {
    return "Security policy for "+policyName+"...";
  }
  
  
}
