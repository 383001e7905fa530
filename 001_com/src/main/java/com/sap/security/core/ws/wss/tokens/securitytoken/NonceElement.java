package com.sap.security.core.ws.wss.tokens.securitytoken;

/**
 * The wsse:Nonce element of a username token: the (base64 encoded) value and its EncodingType.
 */
public class NonceElement {
  /**
   * The value is kept as the element's text. It is not decoded or checked against encodingType
   * here.
   */
  private String value;
  private String encodingType;

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getEncodingType() {
    return encodingType;
  }

  public void setEncodingType(String encodingType) {
    this.encodingType = encodingType;
  }
}
