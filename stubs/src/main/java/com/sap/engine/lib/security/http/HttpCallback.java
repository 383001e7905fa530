// Stand-in for the application server engine's security library: a JAAS callback through which a
// login module reads from the HTTP request or writes to the response; the web callback handler
// answers it. The type says what is read or written (the types 009's callback handler serves).
package com.sap.engine.lib.security.http;

import javax.security.auth.callback.Callback;

public abstract class HttpCallback implements Callback {

  /** a header (name); "host" gives the server name */
  public static final byte HEADER = 1;

  public static final byte COOKIE = 2;

  /** the values (String[]) of a request parameter */
  public static final byte REQUEST_PARAMETER = 3;

  /** the client's certificate chain (X509Certificate[]) */
  public static final byte CERTIFICATE = 4;

  public static final byte CLIENT_IP = 5;

  public static final byte METHOD_TYPE = 6;

  /** Boolean: whether the request came over a secure channel */
  public static final byte IS_SECURE = 7;

  /** the response status code (String) */
  public static final byte RESPONSE_CODE = 8;

  /** the request body as InputStream */
  public static final byte BODY = 9;

  public static final byte SESSION_ATTRIBUTE = 10;

  public static final byte SESSION_ATTRIBUTE_NAMES = 11;

  public static final byte REMOVE_SESSION_ATTRIBUTE = 12;

  public static final byte REQUEST_ATTRIBUTE = 13;

  /** sets (replaces) a response header */
  public static final byte SET_HEADER = 14;

  public static final byte REMOVE_HEADER = 15;

  /** the request body as Reader */
  public static final byte BODY_READER = 16;

  /** the logon ticket (set only) */
  public static final byte LOGON_TICKET = 17;

  private byte type;

  private String name;

  private Object value;

  public byte getType() {
    return type;
  }

  public void setType(byte type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
