// Stand-in for the application server engine: the cluster as a service sees it (here one node).
package com.sap.engine.frame.cluster;

import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;

public interface ClusterContext {

  public ClusterMonitor getClusterMonitor();

  /**
   * The message channel of the calling service to the same service on other nodes.
   */
  public MessageContext getMessageContext();
}
