// Stand-in for the IAIK SSL library (iaik.security.ssl): called members only, over the JDK's javax.net.ssl.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A client SSL socket over the settings of an SSLContext. The handshake runs on first use of
 * the streams (or at once with auto handshake), and the server chain goes through the context's
 * chain verifier.
 */
public class SSLSocket extends Socket {

  private final SSLContext context;
  private final javax.net.ssl.SSLSocket socket;
  private boolean handshakeDone;

  public SSLSocket(String host, int port, SSLContext context) throws IOException {
    this(context, (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(host, port));
  }

  public SSLSocket(InetAddress address, int port, SSLContext context) throws IOException {
    this(context, (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(address, port));
  }

  public SSLSocket(String host, int port, InetAddress localAddress, int localPort, SSLContext context) throws IOException {
    this(context, (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(host, port, localAddress, localPort));
  }

  public SSLSocket(InetAddress address, int port, InetAddress localAddress, int localPort, SSLContext context) throws IOException {
    this(context, (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(address, port, localAddress, localPort));
  }

  /**
   * SSL over an already connected socket (e.g. a tunnel through a proxy) to the given host.
   */
  public SSLSocket(Socket socket, SSLContext context, String host, int port) throws IOException {
    this(context, (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true));
  }

  /**
   * Socket methods not overridden here, such as getKeepAlive, act on this object's own unconnected
   * socket, not on the TLS connection. A working SSL socket reports on the connection.
   */
  private SSLSocket(SSLContext context, javax.net.ssl.SSLSocket socket) {
    this.context = context;
    this.socket = socket;
  }

  public SSLContext getContext() {
    return context;
  }

  /** With true the handshake runs at once. */
  public void setAutoHandshake(boolean autoHandshake) throws IOException {
    if (autoHandshake) {
      handshake();
    }
  }

  private synchronized void handshake() throws IOException {
    if (!handshakeDone) {
      socket.startHandshake();
      handshakeDone = true;
      context.debug(socket.getSession());
    }
  }

  public InputStream getInputStream() throws IOException {
    handshake();
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    handshake();
    return socket.getOutputStream();
  }

  public void close() throws IOException {
    socket.close();
  }

  public boolean isConnected() {
    return socket.isConnected();
  }

  public boolean isClosed() {
    return socket.isClosed();
  }

  public InetAddress getInetAddress() {
    return socket.getInetAddress();
  }

  public int getPort() {
    return socket.getPort();
  }

  public InetAddress getLocalAddress() {
    return socket.getLocalAddress();
  }

  public int getLocalPort() {
    return socket.getLocalPort();
  }

  public SocketAddress getRemoteSocketAddress() {
    return socket.getRemoteSocketAddress();
  }

  public void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  public int getSoTimeout() throws SocketException {
    return socket.getSoTimeout();
  }

  public void setTcpNoDelay(boolean on) throws SocketException {
    socket.setTcpNoDelay(on);
  }

  public void shutdownOutput() throws IOException {
    socket.shutdownOutput();
  }

  public void shutdownInput() throws IOException {
    socket.shutdownInput();
  }

  public String toString() {
    return "SSLSocket[" + socket + "]";
  }
}
