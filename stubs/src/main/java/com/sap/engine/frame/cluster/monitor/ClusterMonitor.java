// Stand-in for the application server engine: the nodes of the cluster.
package com.sap.engine.frame.cluster.monitor;

import com.sap.engine.frame.cluster.ClusterElement;

public interface ClusterMonitor {

  public ClusterElement getCurrentParticipant();

  public ClusterElement[] getParticipants();

  /**
   * The node with that id, or null.
   */
  public ClusterElement getParticipant(int clusterId);
}
