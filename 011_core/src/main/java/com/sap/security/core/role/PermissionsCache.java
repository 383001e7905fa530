package com.sap.security.core.role;

import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.imp.PersistenceMap;

import java.security.Permission;

/**
 * The PermissionsCache caches the permisions to be used during runtime. It is a singleton.
 */
public class PermissionsCache {

  private static PermissionsCache mInstance;
  
  /**
   * Stands in for a null name or value so that it can be used as a map key; a real name or value
   * equal to this string lands on the same entry.
   */
  private static String NULL_REPLACEMENT = "*NULL*"; 
  
  // The internal datastructure of hashtables
  // First table contains the permission class name as key, then name, then value.
  private IPersistenceMap mPermissions;
  
  /*
   * Internal constructor
   */
  private PermissionsCache() {
    super();
    mPermissions = new PersistenceMap();

  }

  /**
   * Returns the instance of the permissions cache
   * @return the instance of the permissions cache
   */
  public static synchronized PermissionsCache getInstance() {
    if (mInstance==null) {
      mInstance = new PermissionsCache();
    }
    return mInstance;
  }

  /**
   * Invalidates the corresponding clazz in the cache
   * @param clazz
   */
  public void invalidate(String clazz) {
      // Drops every name/value entry stored under this class name at once.
      mPermissions.remove(clazz);
  }

  /**
   * Retrieves a permission for a given type from the cache.
   * 
   * @param clazz
   * @param name
   * @param value
   * @return the cached permission for the given type, or null if none is cached
   */
  public Permission getPermission(String clazz, String name, String value) {
    
    if(name  == null) name  = NULL_REPLACEMENT;
    if(value == null) value = NULL_REPLACEMENT;
    
    // Three-level lookup: class name, then name, then value; a miss at any level returns null.
    IPersistenceMap m = (IPersistenceMap) mPermissions.get(clazz);
    if (m!=null) {
      m = (IPersistenceMap) m.get(name);
      if (m!=null) {
        return (Permission) m.get(value);
      }
    }
    return null;
  }
  
  /**
   * Adds a permission for the given type to the cache.
   * @param clazz
   * @param name
   * @param value
   * @param permission
   */
  public void putPermission(String clazz, String name, String value, Permission permission)
  {    
    if(name  == null) name  = NULL_REPLACEMENT;
    if(value == null) value = NULL_REPLACEMENT;
    
    IPersistenceMap m = (IPersistenceMap) mPermissions.get(clazz);
    if (m==null) {
      m = new PersistenceMap();
      mPermissions.put(clazz, m);
    }
    IPersistenceMap m1 = (IPersistenceMap) m.get(name);
    if (m1 == null) {
      m1 = new PersistenceMap();
      m.put(name, m1);
    }
    // A later put with the same key triple replaces the earlier permission.
    m1.put(value, permission);
  }

}
