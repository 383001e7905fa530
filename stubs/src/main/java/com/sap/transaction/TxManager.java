// Stand-in for the application server's transaction manager (com.sap.transaction): replacement
// written for this project, called members only. Transactions are kept per thread; there are no
// enlisted resources here, so ending a transaction only ends its bookkeeping.
package com.sap.transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Transaction levels per thread. {@link #required()} joins the running transaction or starts
 * one, {@link #requiresNew()} always starts one (the running one is suspended until the new one
 * ends). Each level is ended with {@link #commitLevel} (optional) and then {@link #leaveLevel};
 * leaving a level that was not committed marks the transaction for rollback.
 */
public final class TxManager {

  static final class Tx {
    final long id;
    boolean rollbackOnly;
    int levels;
    final LinkedHashMap syncs = new LinkedHashMap();

    Tx(long id) {
      this.id = id;
    }
  }

  private static long sNextId = 1;

  /** Per thread: the stack of transactions, the last one is active, the others suspended. */
  private static final ThreadLocal sStack = new ThreadLocal() {
    protected Object initialValue() {
      return new ArrayList();
    }
  };

  private TxManager() {
  }

  private static ArrayList stack() {
    return (ArrayList) sStack.get();
  }

  private static Tx current() {
    ArrayList s = stack();
    return s.isEmpty() ? null : (Tx) s.get(s.size() - 1);
  }

  private static synchronized long nextId() {
    return sNextId++;
  }

  private static TransactionTicket begin() {
    Tx tx = new Tx(nextId());
    tx.levels = 1;
    stack().add(tx);
    return new TransactionTicket(tx, true);
  }

  /** Joins the transaction of this thread, or starts one if none is active. */
  public static TransactionTicket required() throws TxException {
    Tx tx = current();
    if (tx == null) {
      return begin();
    }
    tx.levels++;
    return new TransactionTicket(tx, false);
  }

  /** Starts a new transaction; the active one, if any, is suspended until it ends. */
  public static TransactionTicket requiresNew() throws TxException {
    return begin();
  }

  /**
   * Commits the level of the ticket. For the level that started the transaction this ends it:
   * a transaction marked for rollback is rolled back and {@link TxRollbackException} thrown.
   */
  public static void commitLevel(TransactionTicket ticket) throws TxException {
    if (ticket == null) {
      throw new TxException("No transaction ticket");
    }
    if (ticket.left || ticket.tx != current()) {
      throw new TxException("Transaction level of " + ticket + " is not the active one");
    }
    if (ticket.owner && !ticket.tx.rollbackOnly) {
      for (Iterator it = ticket.tx.syncs.values().iterator(); it.hasNext();) {
        ((Synchronization) it.next()).beforeCompletion();
      }
    }
    ticket.committed = true;
    if (ticket.owner && ticket.tx.rollbackOnly) {
      throw new TxRollbackException("Transaction " + ticket.tx.id + " was marked for rollback and has been rolled back");
    }
  }

  /**
   * Leaves the level of the ticket. A level left without commit marks the transaction for
   * rollback. Leaving the level that started the transaction ends it and resumes the suspended
   * one.
   */
  public static void leaveLevel(TransactionTicket ticket) throws TxException {
    if (ticket == null || ticket.left) {
      return;
    }
    ticket.left = true;
    if (!ticket.committed) {
      ticket.tx.rollbackOnly = true;
    }
    ticket.tx.levels--;
    if (ticket.owner) {
      stack().remove(ticket.tx);
      int status = ticket.tx.rollbackOnly ? Status.STATUS_ROLLEDBACK : Status.STATUS_COMMITTED;
      for (Iterator it = ticket.tx.syncs.values().iterator(); it.hasNext();) {
        ((Synchronization) it.next()).afterCompletion(status);
      }
    }
  }

  /**
   * Registers a synchronization under a key with the active transaction: it is called before
   * the transaction commits and after it ends. Throws when no transaction is active.
   */
  public static void registerSynchronization(String key, Synchronization sync) throws TxException {
    Tx tx = current();
    if (tx == null) {
      throw new TxException("No active transaction");
    }
    tx.syncs.put(key, sync);
  }

  /** The synchronization registered under the key with the active transaction, or null. */
  public static Synchronization getRegisteredSynchronization(String key) throws TxException {
    Tx tx = current();
    return tx == null ? null : (Synchronization) tx.syncs.get(key);
  }

  /** Marks the active transaction so that it can only be rolled back; no-op without one. */
  public static void setRollbackOnly() {
    Tx tx = current();
    if (tx != null) {
      tx.rollbackOnly = true;
    }
  }

  public static boolean isTxMarkedRollback() {
    Tx tx = current();
    return tx != null && tx.rollbackOnly;
  }

  public static boolean isTxActive() {
    return current() != null;
  }
}
