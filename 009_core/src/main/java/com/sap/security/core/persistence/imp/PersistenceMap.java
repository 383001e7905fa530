package com.sap.security.core.persistence.imp;

import com.sap.security.core.persistence.IPersistenceMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper for the java.util.Map interface.
 */
public class PersistenceMap implements IPersistenceMap {

    /**
     * Fixed so that serialized forms stay compatible. Serialization still requires that mMap's
     * keys and values can themselves be serialized.
     */
    static final long serialVersionUID = 5414023130162190172L;

    /**
     * Only the mutating methods synchronize on this wrapper. Reads and the returned views (values,
     * keySet, entrySet) are not guarded, so iterating them while another thread calls put or
     * remove can throw ConcurrentModificationException.
     */
    private Map mMap;

    /**
     * Constructs an empty HashMap with the default initial capacity (16) and
     * the default load factor (0.75).
     */
    public PersistenceMap() {
        this(16);
    }

    /**
     * Constructs an empty HashMap with the specified initial capacity and the
     * default load factor (0.75).
     * 
     * @param initialCapacity
     *            the initial capacity.
     * 
     * @exception IllegalArgumentException
     *                if the initial capacity is negative.
     */
    public PersistenceMap(int initialCapacity) {
        mMap = new HashMap(initialCapacity);
    }

    /**
     * Returns the number of key-value mappings in this map.
     * 
     * @return the number of key-value mappings in this map.
     */
    public int size() {
        return mMap.size();
    }

    /**
     * Removes all mappings from this map.
     */
    public synchronized void clear() {
        mMap.clear();
    }

    /**
     * Returns true if this map contains no key-value mappings.
     * 
     * @return true if this map contains no key-value mappings.
     */
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    /**
     * Returns true if this map contains a mapping for the specified key.
     * 
     * @param key
     *            The key whose presence in this Map is to be tested
     * @return true if this map contains a mapping for the specified key.
     */
    public boolean containsKey(Object key) {
        return mMap.containsKey(key);
    }

    /**
     * Returns true if this map maps one or more keys to the specified value.
     * 
     * @param value
     *            value whose presence in this Map is to be tested.
     * @return true if this map maps one or more keys to the specified value.
     */
    public boolean containsValue(Object value) {
        return mMap.containsValue(value);
    }

    /**
     * Returns a collection view of the values contained in this map.
     * 
     * @return a collection view of the values contained in this map.
     */
    public Collection values() {
        return mMap.values();
    }

    /**
     * Copies all mappings from the specified Map to this Map These mappings
     * will replace any mappings that this Map had for any of the keys
     * currently in the specified Map.
     * 
     * @param t -
     *            Mappings to be stored in this map.
     */
    public synchronized void putAll(Map t) {
        mMap.putAll(t);
    }

    /**
     * Returns a set view of the mappings contained in this map.
     * 
     * @return a set of map entries.
     */
    public Set entrySet() {
        return mMap.entrySet();
    }

    /**
     * Returns a Set view of the keys contained in this map.
     * 
     * @return a set of keys.
     */
    public Set keySet() {
        return mMap.keySet();
    }

    /**
     * Returns the value to which this map maps the specified key.
     * 
     * @param key
     *            key whose associated value is to be returned
     * @return the value to which this map maps the specified key.
     */
    public Object get(Object key) {
        return mMap.get(key);
    }

    /**
     * Removes the mapping for this key from this map if present.
     * 
     * @param key
     *            key whose mapping is to be removed from the map.
     * 
     * @return previous value associated with specified key, or null if
     *         there was no entry for the key.
     */
    public synchronized Object remove(Object key) {
        return mMap.remove(key);
    }

    /**
     * Associates the specified value with the specified key in this map. If
     * the map previously contained a mapping for this key, the old value is
     * replaced.
     * 
     * @param key
     *            key with which the specified value is to be associated.
     * @param value
     *            value to be associated with the specified key.
     * 
     * @return previous value associated with specified key, or null if
     *         there was no entry for the key.
     */
    public synchronized Object put(Object key, Object value) {
        return mMap.put(key, value);
    }

    /**
     * Prints the content of the PersistenceMap.
     */
    public String toString() {
        // mMap is set in every constructor, so this branch only matters for an instance that was
        // not built through a constructor.
        if (mMap == null)
            return "Size=0 []";
        return new StringBuffer("Size=").append(mMap.entrySet().size()).append(" ").append(mMap.
                                                                                           toString()).toString();
    }
}
