package com.sap.security.core.persistence.datasource.imp.r3persistence;

/**
 * LRUHashMap is a hashmap in which the least-recently used (LRU) entry can be
 * found in constant time. The implementation is the shared one in
 * {@link com.sap.security.core.server.util0.LRUHashMap}; this name is kept for the
 * callers in this package.
 */
public class LRUHashMap extends com.sap.security.core.server.util0.LRUHashMap
    {
        static final long serialVersionUID = 6557518079681878977L;

        /**
         * Creates new LRUHashMap with the size maxSize.
         *
         * @param maxSize	Size of the hashmap
         */
        public
        LRUHashMap(int maxSize)
                {
                    super(maxSize);
                }
    }
