package com.sap.security.core.role;

import com.sap.tc.logging.Location;

import java.lang.reflect.Constructor;
import java.security.Permission;

/**
 * PermissionData is the generic representation of a permission
 * with a type and two optional values. 
 */
public class PermissionData {

  private String clazz;
  private String name;
  private String value;
  private int hash = 0;
  
  public static final String VERSIONSTRING = "$Id: //engine/j2ee.ume/NW730CORE_07_REL/src/com.sap.security.core.sda/_tc~sec~ume~core/java/com/sap/security/core/role/PermissionData.java#1 $ from $DateTime: 2012/01/11 08:02:30 $ ($Change: 182938 $)";

  private static Location myLoc = Location.getLocation(PermissionData.class);

  /**
   * Permission classes must offer a public (String, String) constructor; others fail in
   * getConstructor and yield null.
   */
  private static final Class[] PERMISSION_ARGS = new Class[] {
                    java.lang.String.class,
                    java.lang.String.class };

  public PermissionData(String clazz, String name, String value) {
    this.clazz = clazz;
    this.name = name;
    this.value = value;
  }

  /**
   * Creates a permission object from the strings. The implementation uses the
   * cache for optimization purposes.
   * @param classLoader
   * @param perm
   * @return the created permission
   */
  public Permission get(ClassLoader classLoader, Permission perm) {
    
    final String methodName = "get(ClassLoader)";
    
    Permission p = null;
    // The cache key is the triple (clazz, name, value); the class loader is not part of the key.
    p = PermissionsCache.getInstance().getPermission(clazz, name, value);
    Class c = perm.getClass();
    // compare class and only use the class from the list
    // if we don't have the permission in cache for the class.
    if (p!=null && c.getName().equals(clazz) && c!=p.getClass()) {
      // replace the class as we assume that mapping has changed.
      // there should be only one permission per object, hopefully
      PermissionsCache.getInstance().invalidate(clazz);
      p = null;
    }
    if (p==null) {
      try {
        Class permissionClazz = Class.forName(clazz, true, classLoader);
        Constructor pc = permissionClazz.getConstructor(PERMISSION_ARGS);
        p= (Permission) pc.newInstance( name, value );
        //generate debug information
	    if (myLoc.beDebug()){
	    	myLoc.debugT(methodName, "Classloader: " + classLoader.toString() + "; Permission class " + clazz + " loaded");
	    }
        // Only a successfully built permission is cached; failures return null and are retried on
        // the next call.
        PermissionsCache.getInstance().putPermission(clazz, name, value, p);
      }
      catch (ClassNotFoundException cnfe) {
    	  
    	  if (myLoc.beInfo()){
	    		myLoc.infoT(methodName, "Classloader: " + classLoader.toString() + "; Permission class " + clazz + " not found");
	      }
      }
      catch (Exception e) {
        // Any reflective failure is logged and swallowed, so callers must handle a null result.
        myLoc.errorT(methodName, "Failed (" + clazz + "," + name +"," + value + ")" + e.toString());
      }
    }
    return p;
  }

  /**
   * Creates a permission object from the strings without using the cache.
   * @param classLoader
   * @return the created permission
   */
  public Permission get(ClassLoader classLoader) {
    
    final String methodName = "get(ClassLoader)";
       
    // Builds a fresh instance on every call; nothing is read from or written to the cache.
    Permission p = null;
    try {
      Class permissionClazz = Class.forName(clazz, true, classLoader);
      Constructor pc = permissionClazz.getConstructor(PERMISSION_ARGS);
      p= (Permission) pc.newInstance( name, value );
    }
    catch (ClassNotFoundException cnfe) {
      myLoc.warningT(methodName, "Permission class " + clazz + " not found");
    }
    catch (Exception e) {
      myLoc.errorT(methodName, "Failed (" + clazz + "," + name +"," + value + ") " + e.toString());
    }
    
    return p;
  }

  
  /**
   * Returns the clazz.
   * @return the clazz.
   */
  public String getClazz() {
    return clazz;
  }

  /**
   * Returns the name.
   * @return the name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the value.
   * @return the value.
   */
  public String getValue() {
    return value;
  }

  /*
   * String representation
   */
  public String toString() {
    return clazz + "(" + name + "," + value + ")";
  }
  
  /*
   * Compares two object and tells wether both represent the same permission
   */
  public boolean equals(Object obj) {
    
    if (obj == null) {
      return false;
    } else if (obj instanceof PermissionData) {
      PermissionData other = (PermissionData) obj;
      // clazz must be non-null here, while name and value may both be null and compare equal when
      // both are null.
      if (!clazz.equals(other.clazz)) {
        return false;
      } else {
        if (name == null) {
          if (other.name != null)
            return false;
        } else if (!name.equals(other.name))
          return false;
        if (value == null) {
          if (other.value != null)
            return false;
        } else if (!value.equals(other.value))
          return false;
        // Ok, equals
        return true;
      }
    } else {
      return false;
    }
  }
  
  public int hashCode() {
    // Zero doubles as "not yet computed", so a combination that really hashes to 0 is recomputed
    // on every call; the fields never change, so the result is stable.
    if (0 == hash) {
      hash = clazz.hashCode();
      if (name != null) 
        hash += 31 * name.hashCode();
      if (value != null)
        hash += 31*31 * value.hashCode();
    }
    return hash;
  }


}
