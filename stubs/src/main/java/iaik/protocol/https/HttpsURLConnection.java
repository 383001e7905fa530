// Stand-in for the IAIK HTTPS protocol handler (iaik.protocol.https): called members only, over the JDK's https connection.
package iaik.protocol.https;

import iaik.security.ssl.SSLContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An https connection whose SSL settings (own credentials, verification of the server chain)
 * come from an iaik SSLContext. The work is done by the JDK's https connection; the host name is
 * checked by the context's chain verifier, not by the JDK.
 */
public class HttpsURLConnection extends HttpURLConnection {

  private final javax.net.ssl.HttpsURLConnection connection;
  private SSLContext sslContext = new iaik.security.ssl.SSLClientContext();

  public HttpsURLConnection(URL url) throws IOException {
    super(url);
    URL jdkUrl = new URL("https", url.getHost(), url.getPort(), url.getFile());
    connection = (javax.net.ssl.HttpsURLConnection) jdkUrl.openConnection();
    connection.setHostnameVerifier((host, session) -> true);
  }

  public void setSSLContext(SSLContext sslContext) {
    this.sslContext = sslContext;
  }

  public SSLContext getSSLContext() {
    return sslContext;
  }

  public void connect() throws IOException {
    if (!connected) {
      connection.setSSLSocketFactory(sslContext.getSocketFactory());
      connection.connect();
      connected = true;
    }
  }

  public void disconnect() {
    connection.disconnect();
  }

  public boolean usingProxy() {
    return connection.usingProxy();
  }

  public InputStream getInputStream() throws IOException {
    connect();
    return connection.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    connect();
    return connection.getOutputStream();
  }

  public InputStream getErrorStream() {
    return connection.getErrorStream();
  }

  public int getResponseCode() throws IOException {
    connect();
    return connection.getResponseCode();
  }

  public String getResponseMessage() throws IOException {
    connect();
    return connection.getResponseMessage();
  }

  public String getHeaderField(String name) {
    return connected() ? connection.getHeaderField(name) : null;
  }

  public String getHeaderField(int n) {
    return connected() ? connection.getHeaderField(n) : null;
  }

  public String getHeaderFieldKey(int n) {
    return connected() ? connection.getHeaderFieldKey(n) : null;
  }

  public Map<String, List<String>> getHeaderFields() {
    return connected() ? connection.getHeaderFields() : java.util.Collections.<String, List<String>>emptyMap();
  }

  private boolean connected() {
    try {
      connect();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public void setRequestMethod(String method) throws ProtocolException {
    super.setRequestMethod(method);
    connection.setRequestMethod(method);
  }

  public void setRequestProperty(String key, String value) {
    super.setRequestProperty(key, value);
    connection.setRequestProperty(key, value);
  }

  public void addRequestProperty(String key, String value) {
    super.addRequestProperty(key, value);
    connection.addRequestProperty(key, value);
  }

  public void setDoOutput(boolean doOutput) {
    super.setDoOutput(doOutput);
    connection.setDoOutput(doOutput);
  }

  public void setDoInput(boolean doInput) {
    super.setDoInput(doInput);
    connection.setDoInput(doInput);
  }

  public void setUseCaches(boolean useCaches) {
    super.setUseCaches(useCaches);
    connection.setUseCaches(useCaches);
  }

  public void setConnectTimeout(int timeout) {
    super.setConnectTimeout(timeout);
    connection.setConnectTimeout(timeout);
  }

  public void setReadTimeout(int timeout) {
    super.setReadTimeout(timeout);
    connection.setReadTimeout(timeout);
  }

  public void setInstanceFollowRedirects(boolean followRedirects) {
    super.setInstanceFollowRedirects(followRedirects);
    connection.setInstanceFollowRedirects(followRedirects);
  }

  public void setChunkedStreamingMode(int chunklen) {
    super.setChunkedStreamingMode(chunklen);
    connection.setChunkedStreamingMode(chunklen);
  }

  public void setFixedLengthStreamingMode(int contentLength) {
    super.setFixedLengthStreamingMode(contentLength);
    connection.setFixedLengthStreamingMode(contentLength);
  }
}
