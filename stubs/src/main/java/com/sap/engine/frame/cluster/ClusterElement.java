// Stand-in for the application server engine: one node of the cluster.
package com.sap.engine.frame.cluster;

import java.net.InetAddress;

public interface ClusterElement {

  public static final byte DISPATCHER = 1;

  public static final byte SERVER = 2;

  public static final byte RUNNING = 3;

  public int getClusterId();

  public String getName();

  /**
   * DISPATCHER or SERVER.
   */
  public byte getType();

  /**
   * RUNNING while the node runs.
   */
  public byte getState();

  public InetAddress getAddress();
}
