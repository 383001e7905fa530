// Stand-in for the W3C HTTP protocol handler (org.w3c.www.protocol.http): called members only, over the JDK's http connection.
package org.w3c.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream handler for http URLs: the connection is the JDK's.
 */
public class Handler extends URLStreamHandler {

  protected URLConnection openConnection(URL url) throws IOException {
    return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
  }

  protected int getDefaultPort() {
    return 80;
  }
}
