// Stand-in for the application server's transaction manager (com.sap.transaction): replacement
// written for this project, called members only.
package com.sap.transaction;

/**
 * Failure of a transaction level operation.
 */
public class TxException extends Exception {

  private static final long serialVersionUID = 1L;

  public TxException(String message) {
    super(message);
  }
}
