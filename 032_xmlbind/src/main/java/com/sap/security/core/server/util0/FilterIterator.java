package com.sap.security.core.server.util0;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator that returns only those objects of an underlying iterator for which the given
 * {@link FilterIteratorConditionChecker} answers true.
 */
public class FilterIterator implements Iterator {

    private Iterator _iterator;
    private FilterIteratorConditionChecker _checker;
    /**
     * The next object that passed the check; only valid while _hasNext is true.
     */
    private Object _next;
    private boolean _hasNext;

    public FilterIterator(Iterator iterator, FilterIteratorConditionChecker checker) {
        _iterator = iterator;
        _checker = checker;
        // Looks ahead at once, so the checker sees each object before the caller asks for it, and
        // hasNext does not consume anything.
        advance();
    }

    // Moves on to the next object of the underlying iterator that passes the check.
    private void advance() {
        _hasNext = false;
        // Drops the reference to the returned object when no further match exists.
        _next = null;
        while (_iterator.hasNext()) {
            Object candidate = _iterator.next();
            if (_checker.check(candidate)) {
                _next = candidate;
                _hasNext = true;
                return;
            }
        }
    }

    public boolean hasNext() {
        return _hasNext;
    }

    public Object next() {
        if (!_hasNext)
            throw new NoSuchElementException();
        Object result = _next;
        // The result is saved first because advance overwrites _next with the following match.
        advance();
        return result;
    }

    /**
     * Not supported: the underlying iterator has already moved past the returned object.
     */
    public void remove() {
        throw new UnsupportedOperationException("remove is not supported by FilterIterator");
    }
}
