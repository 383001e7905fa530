package com.sap.security.core.ws.wss.tokens.securitytoken;

/**
 * The wsse:Password element of a username token: its Type attribute (text or digest type URI)
 * and its value.
 */
public class PasswordElement {
  private String type;
  private String value;

  public PasswordElement() {
  }

  /**
   * Either argument may be null; the type is stored as given and not checked against the text or
   * digest URIs.
   */
  public PasswordElement(String type, String value) {
    this.type = type;
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
