/*
 * Provides one shared, stateless empty IPersistenceCollection reached through getInstance; size is
 * zero, iteration yields nothing, and the inherited add methods of AbstractCollection throw
 * UnsupportedOperationException.
 */
package com.sap.security.core.persistence.imp;

import com.sap.security.core.persistence.IPersistenceCollection;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The empty persistence collection, shared and unmodifiable.
 */
public class EmptyPersistenceCollection extends AbstractCollection implements IPersistenceCollection {

    static final long serialVersionUID = 1L;

    private static final EmptyPersistenceCollection INSTANCE = new EmptyPersistenceCollection();

    private EmptyPersistenceCollection() {
    }

    public static IPersistenceCollection getInstance() {
        return INSTANCE;
    }

    public Iterator iterator() {
        return Collections.EMPTY_LIST.iterator();
    }

    public int size() {
        return 0;
    }

    /**
     * Returns the shared instance rather than a copy, as there is no state to duplicate.
     */
    public Object clone() {
        return INSTANCE;
    }

    /** @throws IllegalStateException always: the collection holds no element */
    public Object getOnlyElement() {
        throw new IllegalStateException("Collection holds 0 elements, not exactly one");
    }

    /**
     * On deserialization the stream's object is replaced by INSTANCE, so only one instance stays
     * in use.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
