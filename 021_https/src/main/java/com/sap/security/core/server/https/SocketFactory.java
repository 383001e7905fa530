package com.sap.security.core.server.https;

import java.io.IOException;
import java.net.Socket;

/**
 * Creates sockets to a host; implemented by SecureConnectionFactory for SSL sockets.
 */
public interface SocketFactory {

	public Socket createSocket(String host, int port) throws IOException;

	/**
	 * Takes an existing socket in addition to host and port.
	 */
	public Socket createSocket(String host, int port, Socket socket) throws IOException;
}
