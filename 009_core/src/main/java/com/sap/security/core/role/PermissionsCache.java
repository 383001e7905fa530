package com.sap.security.core.role;

import com.sap.security.core.persistence.datasource.imp.r3persistence.WeakLRUHashMap;

import java.security.Permission;
import java.util.HashMap;

/**
 * This class caches objects of java.security.Permission.
 */
public class PermissionsCache  {
    /**
     * Null name or value maps to this marker; the key also records a length of -1 for null, so a
     * literal "*NULL*" argument gets a different cache key.
     */
    private final String NULL_REPLACEMENT  = "*NULL*";
    /**
     * Parts are joined with "*" without escaping; the lengths of name and value are appended, so
     * ("a*b","c") and ("a","b*c") give different keys.
     */
    private final String KEY_DELIMITER = "*";

    private static PermissionsCache mInstance = new PermissionsCache();

    /**
     * Keys are class loaders; each maps to a HashMap from "class*name*value*lengths" strings to Permission
     * objects.
     */
    private WeakLRUHashMap cache; // size is 100


    /**
     * Creates a new <code>PermissionsCache</code> instance.
     */
    private PermissionsCache() {
        cache = new WeakLRUHashMap(100, 0);
    }

    public Object clone() throws java.lang.CloneNotSupportedException {
        throw new CloneNotSupportedException("Cloning the Permissions cache is not supported");
    }

    public static PermissionsCache getInstance() {
        return mInstance;
    }


    /**
     * Reads take the instance lock, as putPermission does when it mutates the inner HashMap.
     */
    public synchronized Permission getPermission(String clazz, String name, String value, ClassLoader cl) {

        HashMap permissions = (HashMap)cache.get(cl);
        if (permissions != null) {
            String cacheKeyStr = calculateCacheKey(clazz, name, value);
            return (Permission)permissions.get(cacheKeyStr);
        } else {
            return null;
        }
    }

    /**
     * The inner map is re-put on every call so that it is re-registered with the LRU map even if
     * it was evicted or newly created.
     */
    public synchronized void putPermission(String clazz, String name, String value, Permission permObj, ClassLoader cl) {
        HashMap permissions = (HashMap)cache.get(cl);
        if (permissions == null) {
            permissions = new HashMap();
        }

        String cacheKeyStr = calculateCacheKey(clazz, name, value);
        permissions.put(cacheKeyStr, permObj);

        cache.put(cl, permissions);
    }

    private String calculateCacheKey(String clazz, String name, String value) {
        int nameLen = (name == null) ? -1 : name.length();
        int valueLen = (value == null) ? -1 : value.length();
        if (name == null) {
            name = NULL_REPLACEMENT;
        }
        if (value == null) {
            value = NULL_REPLACEMENT;
        }
        StringBuffer cacheKey = new StringBuffer();
        cacheKey.append(clazz).append(KEY_DELIMITER).append(name).append(KEY_DELIMITER).append(value);
        cacheKey.append(KEY_DELIMITER).append(nameLen).append(KEY_DELIMITER).append(valueLen);

        return cacheKey.toString();
    }
}
