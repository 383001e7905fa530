// Stand-in for the application server engine's lock manager: locks in memory, owned by the
// thread that took them; 'S' shared, 'E' exclusive and cumulative, 'X' exclusive.
package com.sap.engine.boot;

import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.frame.core.locking.TechnicalLockException;

import java.util.HashMap;
import java.util.Map;

class Locks {

  /** "namespace|name|argument" -> owner thread -> {shared count, exclusive count} */
  private final Map<String, Map<Thread, int[]>> held = new HashMap<>();

  ServerInternalLocking locking(final String namespace) {
    return new ServerInternalLocking() {

      public void lock(String name, String argument, char mode, int timeout) throws LockException, TechnicalLockException {
        Locks.this.lock(namespace + "|" + name + "|" + argument, mode, timeout);
      }

      public void unlock(String name, String argument, char mode) {
        Locks.this.unlock(namespace + "|" + name + "|" + argument, mode);
      }
    };
  }

  synchronized void lock(String key, char mode, int timeout) throws LockException, TechnicalLockException {
    if (mode != 'S' && mode != 'E' && mode != 'X') {
      throw new IllegalArgumentException("lock mode " + mode + " is not S, E or X");
    }
    Thread self = Thread.currentThread();
    long end = System.currentTimeMillis() + Math.max(timeout, 0);
    while (true) {
      Map<Thread, int[]> owners = held.computeIfAbsent(key, k -> new HashMap<>());
      int[] own = owners.get(self);
      if (mode == 'X' && own != null && own[1] > 0) {
        throw new LockException(key + " is locked by this owner already");
      }
      boolean free = true;
      for (Map.Entry<Thread, int[]> e : owners.entrySet()) {
        if (e.getKey() != self && (mode != 'S' || e.getValue()[1] > 0)) {
          free = false;
        }
      }
      if (free) {
        own = owners.computeIfAbsent(self, t -> new int[2]);
        own[mode == 'S' ? 0 : 1]++;
        return;
      }
      long wait = end - System.currentTimeMillis();
      if (wait <= 0) {
        throw new LockException(key + " is locked by another owner");
      }
      try {
        wait(wait);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new TechnicalLockException("interrupted while waiting for lock " + key, e);
      }
    }
  }

  synchronized void unlock(String key, char mode) {
    Map<Thread, int[]> owners = held.get(key);
    int[] own = owners == null ? null : owners.get(Thread.currentThread());
    if (own == null) {
      return;
    }
    int slot = mode == 'S' ? 0 : 1;
    if (own[slot] > 0) {
      own[slot]--;
    }
    if (own[0] == 0 && own[1] == 0) {
      owners.remove(Thread.currentThread());
      if (owners.isEmpty()) {
        held.remove(key);
      }
    }
    notifyAll();
  }
}
