/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature;

public class SignatureException extends Exception {
  private static final long serialVersionUID = 1L;
  public SignatureException(String message) { super(message); }
  public SignatureException(String message, Throwable cause) { super(message, cause); }
}
