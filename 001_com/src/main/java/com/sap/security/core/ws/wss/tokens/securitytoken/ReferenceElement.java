package com.sap.security.core.ws.wss.tokens.securitytoken;

/**
 * The wsse:Reference element of a security token reference: URI ("#" followed by the wsu:Id of
 * the token) and ValueType.
 */
public class ReferenceElement {
  private String URI;
  private String valueType;

  public String getURI() {
    return URI;
  }

  /**
   * Stored as given; the leading "#" is neither added nor checked here.
   */
  public void setURI(String uri) {
    URI = uri;
  }

  public String getValueType() {
    return valueType;
  }

  public void setValueType(String valueType) {
    this.valueType = valueType;
  }
}
