// Stand-in for the application server's transaction manager (com.sap.transaction): replacement
// written for this project, called members only.
package com.sap.transaction;

/**
 * Thrown by {@link TxManager#commitLevel} when the transaction was marked for rollback and has
 * been rolled back instead of committed.
 */
public class TxRollbackException extends TxException {

  private static final long serialVersionUID = 1L;

  public TxRollbackException(String message) {
    super(message);
  }
}
