// Stand-in for the JMX library of the application server: reads the parts of the object names of
// the engine's MBeans.
package com.sap.jmx;

import javax.management.ObjectName;

public class ObjectNameFactory {

  /** key property naming the cluster node an MBean belongs to */
  public static final String CLUSTER_NODE_KEY = "SAP_J2EEClusterNode";

  /**
   * Returns the id of the cluster node the MBean of this name belongs to, or null.
   */
  public static String getClusterNode(ObjectName name) {
    return name.getKeyProperty(CLUSTER_NODE_KEY);
  }
}
