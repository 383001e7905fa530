/*
 * Stores values under String-array keys of a fixed length as nested PersistenceMaps: each key part
 * except the last selects a child map, and the last part selects the value. Every put and get
 * rejects keys whose length differs from the count passed to the constructor.
 */
package com.sap.security.core.persistence.util;

import com.sap.security.core.persistence.imp.PersistenceMap;

import java.util.Map;

public class MultipleKeyHashMap {

    Map mEntries;
    int mNumberOfKeys;
    
    public MultipleKeyHashMap(int numberOfKeys) {
        if(numberOfKeys <= 0) {
            throw new IllegalArgumentException("Number of keys has to be a positive integer.");
        }
        mNumberOfKeys = numberOfKeys;
        mEntries = new PersistenceMap();
    }
        
    /**
     * Creates missing levels. Example with two keys: {"001","ABC"} stores the value under "ABC" in
     * the child map of "001", and a second put with the same parts overwrites it.
     */
    public void put(String[] key, Object value) {
        int size = checkSize(key);
        size--;
        Map m = mEntries;
        Map nm = null;
        for(int i = 0; i < size; i++) {
            nm = (Map)m.get(key[i]);
            if(nm == null) {
                nm = new PersistenceMap();
                m.put(key[i], nm);
            }
            m = nm;
        }
        m.put(key[size], value);
    }
    
    private int checkSize(String[] key) {
        int size = key.length;
        if(size != mNumberOfKeys) {
            throw new IllegalArgumentException("Number of keys is wrong.");
        }
        return size;
    }
    
    /**
     * Creates no levels and returns null at the first missing child map.
     */
    public Object get(String[] key) {
        int size = checkSize(key);
        size--;
        Map m = mEntries;
        for(int i = 0; i < size; i++) {
            m = (Map)m.get(key[i]);
            if(m == null) {
                return null;
            }
        }
        return m.get(key[size]);
    }
}
