// Stand-in for the portal base cache (com.sap.ip.basecomps.cache): replacement written for this
// project, called members only; regions are kept in this process.
package com.sap.ip.basecomps.cache;

import java.util.Properties;

/**
 * Attributes of a region or an element: "lifetime" (milliseconds, -1 for unlimited), "weight" of
 * an element (default 1) and "maxweight" of a region (0 for unlimited).
 */
public class Attributes {

  private final Properties props;
  private int realWeight;

  public Attributes(Properties props) {
    this.props = props == null ? new Properties() : props;
  }

  long getLifetime() {
    return Long.parseLong(props.getProperty("lifetime", "-1").trim());
  }

  /** The weight of an element, or the maximum weight of a region. */
  public int getWeight() {
    String w = props.getProperty("maxweight");
    if (w == null) {
      w = props.getProperty("weight", "1");
    }
    return Integer.parseInt(w.trim());
  }

  /** The weight the region holds now. */
  public int getRealWeight() {
    return realWeight;
  }

  void setRealWeight(int realWeight) {
    this.realWeight = realWeight;
  }

  int getElementWeight() {
    return Integer.parseInt(props.getProperty("weight", "1").trim());
  }
}
