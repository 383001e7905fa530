// Stand-in for the application server engine's application locking: logical locks on the
// server's lock table (Locks), with the locks of each owner and lifetime remembered for
// unlockAll; the transaction locks of a thread end with its outermost transaction (TxManager), and
// at the latest with the request it serves.
package com.sap.engine.boot;

import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.services.applocking.LogicalLocking;
import com.sap.engine.services.applocking.LogicalLockingFactory;
import com.sap.transaction.TxException;
import com.sap.transaction.TxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.Synchronization;

class AppLocking implements LogicalLockingFactory {

  private final Locks locks;

  private final AtomicLong numbers = new AtomicLong(System.currentTimeMillis());

  /** owner thread + lifetime -> {key, mode} of its locks */
  private final Map<String, List<String[]>> held = new HashMap<>();

  AppLocking(Locks locks) {
    this.locks = locks;
  }

  public LogicalLocking createLogicalLocking(final String namePrefix, String description) throws TechnicalLockException {
    if (namePrefix == null) {
      throw new TechnicalLockException("name prefix is null");
    }
    return new LogicalLocking() {

      public void assertLifetime(byte lifetime) throws TechnicalLockException {
        if (lifetime != LIFETIME_TRANSACTION && lifetime != LIFETIME_USERSESSION) {
          throw new TechnicalLockException("unknown lock lifetime " + lifetime);
        }
      }

      public String getCurrentOwner(byte lifetime) throws TechnicalLockException {
        assertLifetime(lifetime);
        return "thread" + Thread.currentThread().getId();
      }

      public long getUniqueIncreasingNumber() {
        return numbers.incrementAndGet();
      }

      public void lock(byte lifetime, String name, String argument, char mode, int timeout)
          throws LockException, TechnicalLockException {
        lock(lifetime, new String[] {name}, new String[] {argument}, new char[] {mode}, timeout);
      }

      /**
       * All or none: when one lock fails, those taken before are released.
       */
      public void lock(byte lifetime, String[] names, String[] arguments, char[] modes, int timeout)
          throws LockException, TechnicalLockException {
        String owner = getCurrentOwner(lifetime) + "/" + lifetime;
        int done = 0;
        try {
          for (; done < names.length; done++) {
            String key = "applocking|" + namePrefix + names[done] + "|" + arguments[done];
            char mode = modes[done] == 'S' ? 'S' : modes[done] == 'E' ? 'E' : 'X';
            locks.lock(key, mode, timeout);
            synchronized (held) {
              held.computeIfAbsent(owner, o -> new ArrayList<>()).add(new String[] {key, String.valueOf(mode)});
            }
          }
          if (lifetime == LIFETIME_TRANSACTION) {
            releaseWithTransaction(owner);
          }
        } catch (LockException | TechnicalLockException | RuntimeException e) {
          for (int i = 0; i < done; i++) {
            unlock(lifetime, names[i], arguments[i], modes[i], false);
          }
          throw e;
        }
      }

      public void unlock(byte lifetime, String name, String argument, char mode, boolean asynchronous)
          throws TechnicalLockException {
        String owner = getCurrentOwner(lifetime) + "/" + lifetime;
        String key = "applocking|" + namePrefix + name + "|" + argument;
        char lockMode = mode == 'S' ? 'S' : mode == 'E' ? 'E' : 'X';
        synchronized (held) {
          List<String[]> own = held.get(owner);
          for (int i = 0; own != null && i < own.size(); i++) {
            if (own.get(i)[0].equals(key) && own.get(i)[1].charAt(0) == lockMode) {
              own.remove(i);
              break;
            }
          }
        }
        locks.unlock(key, lockMode);
      }

      public void unlock(byte lifetime, String[] names, String[] arguments, char[] modes, boolean asynchronous)
          throws TechnicalLockException {
        for (int i = 0; i < names.length; i++) {
          unlock(lifetime, names[i], arguments[i], modes[i], asynchronous);
        }
      }

      public void unlockAll(byte lifetime, boolean asynchronous) throws TechnicalLockException {
        release(getCurrentOwner(lifetime) + "/" + lifetime);
      }
    };
  }

  private void release(String owner) {
    List<String[]> own;
    synchronized (held) {
      own = held.remove(owner);
    }
    for (int i = 0; own != null && i < own.size(); i++) {
      locks.unlock(own.get(i)[0], own.get(i)[1].charAt(0));
    }
  }

  /**
   * Within a transaction of the thread: its transaction locks are released when the outermost
   * transaction ends (a synchronization that moves on to the enclosing transaction when an inner
   * one ends first). owner: the thread's transaction locks in held.
   */
  private void releaseWithTransaction(final String owner) throws TechnicalLockException {
    try {
      if (TxManager.isTxActive() && TxManager.getRegisteredSynchronization(owner) == null) {
        TxManager.registerSynchronization(owner, new Synchronization() {
          public void beforeCompletion() {
          }

          public void afterCompletion(int status) {
            try {
              if (TxManager.isTxActive()) {
                TxManager.registerSynchronization(owner, this);
              } else {
                release(owner);
              }
            } catch (TxException e) {
              release(owner);
            }
          }
        });
      }
    } catch (TxException e) {
      throw new TechnicalLockException("cannot bind the transaction locks to the transaction: " + e.getMessage(), e);
    }
  }

  /**
   * Releases the transaction locks of the current thread: the engine frees them when the
   * transaction ends, here at the latest when the thread has served its HTTP request.
   */
  void releaseTransactionLocks() {
    release("thread" + Thread.currentThread().getId() + "/" + LogicalLocking.LIFETIME_TRANSACTION);
  }
}
