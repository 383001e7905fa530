/*
 * Lists, filters and describes inbound and outbound policy templates, all read from two property
 * files on the classpath when the object is built. In each file, a key with no dot is a policy
 * name whose value is a template resource path. Keys of the form name.features, name.description
 * and name.version hold the data for that policy. The inbound and outbound methods are copies of
 * each other that differ only in which Properties object they read.
 */
package com.sap.security.core.policy;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class PolicyTemplateInfoManager {


  Properties inboundProperties;
  Properties outboundProperties;

  static final Location LOCATION = Location.getLocation(PolicyTemplateInfoManager.class);
  final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/SecurityProtocol");

  /**
   * An IOException while loading the inbound file also skips the outbound load, which leaves that
   * set empty; the object is still built and the error is only logged.
   */
  public PolicyTemplateInfoManager() {
    inboundProperties = new Properties();
    outboundProperties = new Properties();
    try {
      inboundProperties.load(this.getClass().getResourceAsStream("/policy/inbound.properties"));
      outboundProperties.load(this.getClass().getResourceAsStream("/policy/outbound.properties"));
    }
    catch (IOException ex) {
      LOCATION.catching(CATEGORY, ex);
    }
  }

  /**
   * Only keys without a dot count as names. "None" is removed and put back at index 0, so it is
   * always first, even when the file lacks it. For example, keys A, A.features and None give
   * [None, A]. The order of the other names follows Properties key iteration, which is not sorted.
   */
  public List getInboundPolicyNames() {
    List returnList = new ArrayList();
    Iterator keyIterator = inboundProperties.keySet().iterator();
    while (keyIterator.hasNext()) {
      String keyName = (String)keyIterator.next();
      if (keyName.indexOf(".")  == -1) {
        returnList.add(keyName);
      }
    }
    returnList.remove("None");
    returnList.add(0, "None");
    return returnList;
  }

  public List getOutboundPolicyNames() {
    List returnList = new ArrayList();
    Iterator keyIterator = outboundProperties.keySet().iterator();
    while (keyIterator.hasNext()) {
      String keyName = (String)keyIterator.next();
      if (keyName.indexOf(".")  == -1) {
        returnList.add(keyName);
      }
    }
    returnList.remove("None");
    returnList.add(0, "None");
    return returnList;
  }

  /**
   * A policy matches when its semicolon-separated features value holds a token exactly equal to
   * feature. For example, "SIGN;ENCRYPT" matches ENCRYPT but not ENC. A missing features key gives
   * an empty string with no tokens, so that policy is left out.
   */
  private List getPolicyNamesByFeature(List policyNames, Properties policyProperties, String feature) {
    List returnList = new ArrayList();
    Iterator policyIterator = policyNames.iterator();
    while (policyIterator.hasNext()) {
      String policyName = (String)policyIterator.next();
      boolean containsFeature = false;
      StringTokenizer st = new StringTokenizer(policyProperties.getProperty(policyName+".features", ""), ";");
      while (st.hasMoreTokens()) {
        if (feature.equals(st.nextToken())) {
          containsFeature = true;
          break;
        }
      }
      if (containsFeature) {
        returnList.add(policyName);
      }
    }
    return returnList;
  }

  public List getInboundPolicyNamesByFeature(String feature) {
    List returnList = getPolicyNamesByFeature(getInboundPolicyNames(), inboundProperties, feature);
    return returnList;
  }

  public List getOutboundPolicyNamesByFeature(String feature) {
    List returnList = getPolicyNamesByFeature(getOutboundPolicyNames(), outboundProperties, feature);
    return returnList;
  }

  public String getInboundPolicyShortDescription(String policyName) {
    return inboundProperties.getProperty(policyName+".description", "");
  }

  public String getOutboundPolicyShortDescription(String policyName) {
    return outboundProperties.getProperty(policyName+".description", "");
  }

  /**
   * The default "" makes Integer.parseInt throw a NumberFormatException when the .version key is
   * missing; it also throws when the value is not a number.
   */
  public int getInboundPolicyVersion(String policyName) {
    return Integer.parseInt(inboundProperties.getProperty(policyName+".version", ""));
  }

  public int getOutboundPolicyVersion(String policyName) {
    return Integer.parseInt(outboundProperties.getProperty(policyName+".version", ""));
  }

  /**
   * The plain-name key's value is the resource path, resolved through this class, so an absolute
   * path must start with a slash.
   */
  public InputStream getInboundPolicyTemplateAsStream(String policyName) {
    return getClass().getResourceAsStream(inboundProperties.getProperty(policyName));
  }

  public InputStream getOutboundPolicyTemplateAsStream(String policyName) {
    return getClass().getResourceAsStream(outboundProperties.getProperty(policyName));
  }
}
