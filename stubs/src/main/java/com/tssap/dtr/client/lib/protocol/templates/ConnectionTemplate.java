// Stand-in for the HTTP client library (com.tssap.dtr): called members only, connection settings kept for java.net.
package com.tssap.dtr.client.lib.protocol.templates;

import com.tssap.dtr.client.lib.protocol.IConnectionTemplate;
import com.tssap.dtr.client.lib.protocol.ISessionContext;

/**
 * Connection settings for one host: URL, session context and proxy.
 */
public class ConnectionTemplate implements IConnectionTemplate {

  private String url;
  private final ISessionContext sessionContext;
  private String proxyHost;
  private int proxyPort = -1;
  private boolean useProxy;
  private String nonProxyHosts;

  public ConnectionTemplate(String url, ISessionContext sessionContext) {
    this.url = url;
    this.sessionContext = sessionContext;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setUseProxy(boolean useProxy) {
    this.useProxy = useProxy;
  }

  /** Uses the proxy except for the hosts listed ("|"-separated, as in nonProxyHosts). */
  public void setUseProxy(boolean useProxy, String nonProxyHosts) {
    this.useProxy = useProxy;
    this.nonProxyHosts = nonProxyHosts;
  }

}
