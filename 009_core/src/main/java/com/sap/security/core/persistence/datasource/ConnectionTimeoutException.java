package com.sap.security.core.persistence.datasource;

/**
 * Thrown by IConnectionPool.getConnection; being a PersistenceException, callers that catch that
 * type also catch a timeout.
 */
public class ConnectionTimeoutException extends PersistenceException {
  static final long serialVersionUID = -5544066124029762961L;
  
  /**
   * Constructs an <CODE>ConnectionTimeoutException</CODE> with an empty detail message.
   */
  public ConnectionTimeoutException() {
    // The no-argument form passes an empty detail message rather than none.
    super("");
  }
  
  /**
   * Constructs an <CODE>ConnectionTimeoutException</CODE> with the string
   * passed in <CODE>cause</CODE> as a detail message.
   * <P>
   * @param cause the detail message of this exception
   */
    public ConnectionTimeoutException(String cause) {
        super(cause);
    }
}
