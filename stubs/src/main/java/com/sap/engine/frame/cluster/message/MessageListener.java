// Stand-in for the application server engine: receives the messages sent to a service.
package com.sap.engine.frame.cluster.message;

public interface MessageListener {

  public void receive(int clusterId, int messageType, byte[] body, int offset, int length);

  public MessageAnswer receiveWait(int clusterId, int messageType, byte[] body, int offset,
      int length) throws Exception;
}
