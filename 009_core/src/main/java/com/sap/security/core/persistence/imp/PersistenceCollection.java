package com.sap.security.core.persistence.imp;

import com.sap.security.core.persistence.IPersistenceCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Collection of persistence values (unique IDs, attribute values): each element is held once,
 * in the order it was first added.
 */
public class PersistenceCollection implements IPersistenceCollection {

    static final long serialVersionUID = 1L;

    /**
     * A LinkedHashSet drops duplicates and keeps the first insertion order; equality follows the
     * elements' own equals.
     */
    private LinkedHashSet mElements;

    public PersistenceCollection() {
        mElements = new LinkedHashSet();
    }

    public PersistenceCollection(int initialCapacity) {
        // A negative capacity would make LinkedHashSet throw, so it is raised to 1.
        mElements = new LinkedHashSet(Math.max(initialCapacity, 1));
    }

    public PersistenceCollection(Collection elements) {
        // A null collection throws NullPointerException; duplicates in it are kept once, at their
        // first position.
        mElements = new LinkedHashSet(elements);
    }

    public int size() {
        return mElements.size();
    }

    public boolean isEmpty() {
        return mElements.isEmpty();
    }

    public boolean contains(Object o) {
        return mElements.contains(o);
    }

    public Iterator iterator() {
        return mElements.iterator();
    }

    public Object[] toArray() {
        return mElements.toArray();
    }

    public Object[] toArray(Object[] a) {
        return mElements.toArray(a);
    }

    public boolean add(Object o) {
        return mElements.add(o);
    }

    public boolean remove(Object o) {
        return mElements.remove(o);
    }

    public boolean containsAll(Collection c) {
        return mElements.containsAll(c);
    }

    public boolean addAll(Collection c) {
        return mElements.addAll(c);
    }

    public boolean removeAll(Collection c) {
        return mElements.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        return mElements.retainAll(c);
    }

    public void clear() {
        mElements.clear();
    }

    /** A copy holding the same elements; changes to either do not reach the other. */
    public Object clone() {
        try {
            PersistenceCollection copy = (PersistenceCollection) super.clone();
            // The set is cloned so that adds and removes do not reach the original. The elements
            // themselves are shared, not copied.
            copy.mElements = (LinkedHashSet) mElements.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * The single element of a collection holding exactly one.
     * @throws IllegalStateException if the collection is empty or holds more than one element
     */
    public Object getOnlyElement() {
        if (mElements.size() != 1) {
            throw new IllegalStateException("Collection holds " + mElements.size() + " elements, not exactly one");
        }
        return mElements.iterator().next();
    }

    public boolean equals(Object o) {
        // Equal only to another PersistenceCollection with the same elements; the order is not
        // compared.
        return o instanceof PersistenceCollection && mElements.equals(((PersistenceCollection) o).mElements);
    }

    public int hashCode() {
        // Matches equals, since equal sets have equal hash codes.
        return mElements.hashCode();
    }

    public String toString() {
        return mElements.toString();
    }
}
