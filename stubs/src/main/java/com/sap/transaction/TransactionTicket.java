// Stand-in for the application server's transaction manager (com.sap.transaction): replacement
// written for this project, called members only.
package com.sap.transaction;

/**
 * Handed out by {@link TxManager#required()} and {@link TxManager#requiresNew()} for one
 * transaction level; given back to {@link TxManager#commitLevel} and {@link TxManager#leaveLevel}.
 */
public class TransactionTicket {

  final TxManager.Tx tx;
  final boolean owner;
  boolean committed;
  boolean left;

  TransactionTicket(TxManager.Tx tx, boolean owner) {
    this.tx = tx;
    this.owner = owner;
  }

  public String toString() {
    return "TransactionTicket[tx=" + tx.id + (owner ? ",owner" : "") + "]";
  }
}
