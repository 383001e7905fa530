package com.sap.security.core.server.util0;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * LRUHashMap is a hashmap in which the least-recently used (LRU) entry can be
 * found in constant time.
 * <p>
 * The data structure implements a LRU-cache that maps a key-object
 * to a value-object with the follwing methods: <br>
 * Object put(Object key, Object value) <br>
 * Object get(Object key) <br>
 * Object remove(Object key) <br>
 * If the cache is full, put removes the least-recently used entry.
 *
 */
public class LRUHashMap extends HashMap
    {
        static final long serialVersionUID = 6557518079681878977L;


        /**
         * Eviction happens before the insert, so size stays at or below _maxSize. Example with
         * maxSize 2: put a, put b, get a, put c evicts b, because the get moved a ahead of b.
         */
        private final int                        _maxSize;          // Maximum size of the map

        /**
         * Head is the most recently used key, tail the eviction candidate.
         */
        private LinkedListDirectAccess           _LRUList;          // Linked List of Entries ordered by time (the youngest on the head)

        /**
         * The text of the UnsupportedOperationException thrown by the overrides at the end of the
         * class.
         */
        private String _unsupportedText = "This method is not implemented";



        /**
         * Creates new LRUHashMap with the size maxSize.
         * If more objects are inserted than the maxSize,
         * the last recently used object is removed.
         *
         * @param maxSize	Size of the hashmap
         */
        public
        LRUHashMap(int maxSize)
                {
                    // Value setzen
                    _maxSize = maxSize;

                    // Erzeugen
                    _LRUList = new LinkedListDirectAccess();
                }

        /**
         * Removes all elements from the cache.
         *
         */
        public synchronized void xclear()
                {
                    // Clears both the hashmap and the LRU list so they stay consistent; xclear
                    // does this under the lock.
                    super.clear();
                    // The map and the list must be emptied together. Otherwise an eviction could
                    // pick a key the map no longer holds, remove nothing, and let the map grow
                    // past _maxSize.
                    _LRUList.clear();
                }


        /**
         * Removes all elements from the cache. <br>
         *
         * See xclear().
         */
        public void clear()
                {
                    // Same as xclear but without synchronization.
                    super.clear();
                    // Use xclear when other threads may be using the map.
                    _LRUList.clear();
                }


        /**
         * Retrieves from the cache the object mapped to the given key.
         * This raises its priority.
         *
         */
        public synchronized Object get(Object key)
                {
                    // Verweis das die LRU Liste beeinflusst
                    LRUMapEntry mapEntry = (LRUMapEntry)super.get(key);

                    // null prüfen
                    if (mapEntry == null)
                        return null;

                    // Wert gefunden. Eintrag in der LRU-Liste nach vorne verschieben.
                    synchronized(this) {   // <------- Begin Synchronisation
                        // The whole method is synchronized, so the hashmap lookup above also
                        // runs under the lock.
                        _LRUList.moveToFront(mapEntry.LRUEntry);
                    }   // <------- End Synchronisation

                    // Wert zurückgeben
                    return mapEntry.value;
                }

        /**
         * Add an object to the cache identified by key.
         *
         */
        public synchronized Object put(Object key, Object value)
                {
                    // 3 Fälle müssen unterschieden werden
                    // 1. Schlüssel ist schon vorhanden. In diesem Fall muss der Originalwert zurückgelierfert werden
                    // 2. Der Eintrag ist nicht vorhanden und der Speicher nicht voll. Es können Wert und Schlüssel direkt hinzugefügt werden
                    // 3. Wenn der Speicher voll ist, muss ein alter Eintrag gelöscht werden.

                    if (super.containsKey(key) == true) {
                        // 1. Fall - Eintrag ist schon vorhanden
                        // Wert austauschen
                        LRUMapEntry mapEntry = (LRUMapEntry)super.get(key);
                        // The stored entry object is updated in place, so the value returned below
                        // is the one read here before overwriting.
                        Object oldValue = mapEntry.value;
                        // The wrapper is updated in place and keeps its list node, so the existing
                        // node is moved rather than replaced.
                        mapEntry.value = value;

                        // Priorität ermöglichen
                        _LRUList.moveToFront(mapEntry.LRUEntry);

                        // Austauschen des Wertes, der sich im Hashmap befindet
                        LRUMapEntry oldEntry = (LRUMapEntry)super.put(key, mapEntry);
                        // The key was present, so oldEntry is never null here and the previous
                        // value is always returned.
                        return (oldEntry==null)?null:oldValue;
                    }

                    // Prüfe, ob ein Speicher voll ist
                    if (super.size() == _maxSize)
                        {
                            // Speicher ist voll, lösche ältesten Eintrag
                            Object lastKey = _LRUList.removeLast();
                            // The list stores keys, so the evicted key is removed from the hashmap
                            // by that key.
                            super.remove(lastKey);
                        }

                    // Speicher hat den gegebenen Platz. Neuen Eintrag machen,
                    // fügt ihn der Hashtable und an um least-recently-used-list
                    LRUMapEntry newEntry   = new LRUMapEntry();
                    // The eviction above leaves size below _maxSize, so this insert stays within
                    // the limit.
                    newEntry.value     = value;
                    // addFirst returns the list node, which is kept so later get, put and remove
                    // can move or unlink it directly without a search.
                    newEntry.LRUEntry  = _LRUList.addFirst(key);

                    // Im Hashmap hinzufügen
                    super.put(key, newEntry);

                    // Dem Aufrufer kein Wert zurückgeben
                    return null;
                }

        /**
         * Removes an object identified by key.
         *
         */
        public synchronized Object remove(Object key)
                {
                    // Hole MapEntry für den gegebenen Schlüssel
                    if (super.containsKey(key))
                        {
                            // Schlüssel ist im Hashmap. Entfernen und u.a. aus Liste Herausnehmen
                            LRUMapEntry entry = (LRUMapEntry)super.get(key);
                            // The entry was fetched first because its list node is needed after
                            // removal from the hashmap.
                            super.remove(key);

                            // Aus der Liste herausnehmen
                            _LRUList.remove(entry.LRUEntry);

                            // Entfernten Wert zurückgeben
                            return entry.value;
                        }
                    else
                        {
                            // A missing key returns null, so a null result does not show whether
                            // the key was present.
                            return null;
                        }
                }

        /**
         * This class defines a HashMap entry.
         *
         */
        private static class LRUMapEntry {
            /**
             * The caller's value; the hashmap itself stores this wrapper, not the value.
             */
            public Object                         value;
            /**
             * Node in _LRUList holding this entry's key, used for constant-time reordering.
             */
            public LinkedListDirectAccess.Entry   LRUEntry;
        }


        /*
         * The following methods are not supported, and will throw
         * UnsupportedOperationException, if they are called.
         */
        public Object clone() throws UnsupportedOperationException
            {
                // These operations would expose or copy the wrapper entries rather than the
                // caller's values, so they are rejected.
                throw new java.lang.UnsupportedOperationException(_unsupportedText);
            }

        /**
         * HashMap.containsValue would compare against the LRUMapEntry wrappers, so it would never
         * find a caller's value.
         */
        public boolean containsValue(Object value) throws UnsupportedOperationException
            {
                throw new java.lang.UnsupportedOperationException(_unsupportedText);
            }

        public Set entrySet() throws UnsupportedOperationException
            {
                throw new java.lang.UnsupportedOperationException(_unsupportedText);
            }

        /**
         * Rejecting putAll means entries can only be added one at a time through put, which keeps
         * the list and the eviction in step.
         */
        public void putAll(Map t) throws UnsupportedOperationException
            {
                throw new java.lang.UnsupportedOperationException(_unsupportedText);
            }

        public Collection values() throws UnsupportedOperationException
            {
                throw new java.lang.UnsupportedOperationException(_unsupportedText);
            }

    }
