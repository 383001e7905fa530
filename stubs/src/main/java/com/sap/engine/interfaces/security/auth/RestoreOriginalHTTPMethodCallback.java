// Stand-in for the application server engine's security service: asks the web callback handler
// to send the client back to the URL it first asked for (with its original method).
package com.sap.engine.interfaces.security.auth;

import javax.security.auth.callback.Callback;

public class RestoreOriginalHTTPMethodCallback implements Callback {

  private String method;

  private String url;

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
