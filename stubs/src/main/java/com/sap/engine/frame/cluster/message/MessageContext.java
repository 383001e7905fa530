// Stand-in for the application server engine: messages between the instances of one service on
// the nodes of the cluster.
package com.sap.engine.frame.cluster.message;

import com.sap.engine.frame.cluster.ClusterException;

public interface MessageContext {

  public void registerListener(MessageListener listener) throws ListenerAlreadyRegisteredException;

  public void unregisterListener();

  /**
   * Sends to the service on node clusterId without waiting.
   */
  public void send(int clusterId, int messageType, byte[] body, int offset, int length)
      throws ClusterException;

  /**
   * Sends to the service on node clusterId and returns its answer.
   */
  public MessageAnswer sendAndWaitForAnswer(int clusterId, int messageType, byte[] body, int offset,
      int length, long timeout) throws ClusterException;
}
