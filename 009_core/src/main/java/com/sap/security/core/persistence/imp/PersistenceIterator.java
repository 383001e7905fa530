package com.sap.security.core.persistence.imp;

import com.sap.security.core.persistence.IPersistenceIterator;

import java.util.Iterator;

/**
 * Wrapper for the java.util.Iterator interface.
 */
public class PersistenceIterator implements IPersistenceIterator {

    /**
     * Every call is forwarded to this iterator without any change, so its fail-fast and remove
     * behavior apply as is.
     */
    private Iterator mIterator;

    public PersistenceIterator(Iterator it) {
        mIterator = it;
    }

    /**
     * Removes from the underlying collection the last element returned by the
     * iterator (optional operation). This method can be called only once per
     * call to next. The behavior of an iterator is unspecified if the
     * underlying collection is modified while the iteration is in progress in
     * any way other than by calling this method.
     * 
     * @exception UnsupportedOperationException
     *                Iterator.remove is not supported
     * @exception IllegalStateException
     *                if the next method has not yet been called, or the remove
     *                method has already been called after the last call to the
     *                next method.
     */
    public void remove() {
        mIterator.remove();
    }

    /**
     * Returns true if the iteration has more elements. (In other words,
     * returns true if next would return an element rather than throwing an
     * exception.)
     * 
     * @return true if the iterator has more elements.
     */
    public boolean hasNext() {
        return mIterator.hasNext();
    }

    /**
     * Returns the next element in the interation.
     * 
     * @return the next element in the iteration.
     * 
     * @exception NoSuchElementException
     *                iteration has no more elements.
     */
    public Object next() {
        return mIterator.next();
    }

    /**
     * Returns true if the iteration has more elements. (In other words,
     * returns true if next would return an element rather than throwing an
     * exception.)
     * 
     * @return true if the iterator has more elements.
     */
    public boolean hasMoreElements() {
        // This and nextElement give the Enumeration-style names the same meaning as hasNext and
        // next. Mixing the two styles advances one shared cursor.
        return mIterator.hasNext();
    }

    /**
     * Returns the next element in the interation.
     * 
     * @return the next element in the iteration.
     * 
     * @exception NoSuchElementException
     *                iteration has no more elements.
     */
    public Object nextElement() {
        return mIterator.next();
    }
}
