/*
 * Returns fixed sample policy lists and a fixed description, with no lookup of any stored
 * configuration; each call builds a new list.
 */
package com.sap.security.core.policy;

import java.util.Arrays;
import java.util.List;

public class PolicyInfoManager {

  public PolicyInfoManager() {

  }

  public List getPolicyNames() {
    String[] demoPolices = new String[] {"WSS-Sign-Encrypt", "WSS-Sign", "WSS-Encrypt"};
    // Arrays.asList gives a fixed-size list over the array, so callers that add or remove entries
    // get an UnsupportedOperationException.
    return Arrays.asList(demoPolices);
  }

  public List getPolicyNamesByFeature(String feature) {
    // The literal is on the left, so a null feature takes the else branch instead of throwing.
    if ("AUTHENTICATION_MESSAGE_SECURITY_CERTIFICATE".equals(feature)) {
      String[] demoPolices = new String[] {"WSS-Sign-Encrypt", "WSS-Sign"};
      return Arrays.asList(demoPolices);
    }
    else {
      String[] demoPolices = new String[] {"WSS-Username", "WSS-Encrypt"};
      return Arrays.asList(demoPolices);
    }
  }

  public String getPolicyShortDescription(String policyName) {
    return "this is some text...";
  }

}
