// Stand-in for the IAIK HTTPS protocol handler (iaik.protocol.https): called members only, over the JDK's https connection.
package iaik.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream handler for https URLs whose connections take an iaik SSLContext.
 */
public class Handler extends URLStreamHandler {

  protected URLConnection openConnection(URL url) throws IOException {
    return new HttpsURLConnection(url);
  }

  protected int getDefaultPort() {
    return 443;
  }
}
