package com.sap.security.core.util;

import java.io.Serializable;

/**
 * Listener to receive messages within a cluster.
 * Callback interface.
 */
public interface IClusterMessageListener {

	/**
	 * Called with each message sent through IPlatformTools.sendClusterMessage.
	 */
	public void receiveMessage(Serializable message);

}
