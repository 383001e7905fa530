package com.sap.security.api.vault;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Storage for secret items, kept encrypted by the implementation. Implementations register
 * under a name; {@link #getInstance()} hands out the one registered as "DEFAULT".
 */
public abstract class SecureStorage {

  private static final Map mStorages = new HashMap();

  public static void registerStorage(String name, SecureStorage storage) {
    // Registration and lookup share the map's lock, so a storage registered on one thread is seen
    // by getInstance on every other. A second registration under the same name replaces the first.
    synchronized (mStorages) {
      mStorages.put(name, storage);
    }
  }

  /** The storage registered as "DEFAULT", null if there is none. */
  public static SecureStorage getInstance() {
    synchronized (mStorages) {
      // Null until some storage has been registered as "DEFAULT", so callers must check for it.
      return (SecureStorage) mStorages.get("DEFAULT");
    }
  }

  /**
   * Stores an item under a key.
   * @param allowed the classes allowed to read the item
   */
  public abstract void addEntry(String key, Serializable item, Class[] allowed) throws IOException;

  public abstract Serializable readEntry(String key) throws IOException, InvalidFormatException;

  public abstract void deleteEntry(String key) throws IOException;
}
