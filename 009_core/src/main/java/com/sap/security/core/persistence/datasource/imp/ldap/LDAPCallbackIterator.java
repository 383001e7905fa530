/*
 * Walks a list of principal ids page by page, fetching further pages from the LDAP persistence
 * only when the walk reaches a paging marker. The constructor copies the given ids into a private
 * vector. hasNext looks one slot past the cursor, and when it finds an LDAPCallBackUtil it asks
 * the persistence for the next page using the stored criteria. It then rebuilds the vector around
 * the still-unread current id. next and remove work on whatever vector is current, and the
 * IPersistenceIterator methods delegate to the Iterator ones.
 */
package com.sap.security.core.persistence.datasource.imp.ldap;

import com.sap.security.core.persistence.IPersistenceIterator;
import com.sap.security.core.persistence.datasource.imp.LDAPPersistence;
import com.sap.security.core.persistence.datasource.imp.ldap.ext.PagedResultsControl;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.tc.logging.Location;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class LDAPCallbackIterator implements Iterator, IPersistenceIterator {

    private static Location myLoc = Location.getLocation(LDAPCallbackIterator.class);
    private LDAPPersistence _callback = null;
    private SearchCriteria _criteria = null;
    /**
     * Holds the current page's ids and any paging marker; hasNext swaps in a fresh vector whenever
     * a page is fetched.
     */
    private Vector _col = new Vector();
    /**
     * Index of the element that next will return.
     */
    private int _counter = 0;

    public LDAPCallbackIterator(Collection col, LDAPPersistence persistence, SearchCriteria criteria) {
        _callback = persistence;
        _criteria = criteria;
        // A null collection leaves the iterator empty, so hasNext returns false at once.
        if (col != null) _col.addAll(col);
        _counter = 0;
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        synchronized (_col) {
            if (_counter < _col.size()) {
                if ((_counter + 1) == _col.size()) {
                    return true;
                } else if (_col.elementAt(_counter + 1) instanceof String) {
                    return true;
                } else if (_col.elementAt(_counter + 1) instanceof LDAPCallBackUtil) {
                    // fetch the next page of the search and continue with its ids
                    try {
                        // Example: with [a, b, M] after a was returned, the cursor is 1 and M
                        // follows; a fetched page [c, d] gives [b, c, d] with the cursor reset to
                        // 0, so b comes next.
                        Vector _newIds = _callback.doSearchPrincipalDatabags(_criteria, true, (LDAPCallBackUtil) _col.elementAt(_counter + 1));
                        // An empty or null page drops the paging marker, so the pending current id
                        // is still reported as the last one.
                        if (_newIds != null && _newIds.size() != 0) {
                            String _tempID = (String) _col.elementAt(_counter);
                            _col = new Vector();
                            _col.add(_tempID);
                            _col.addAll(_newIds);
                            _counter = 0;
                            return true;
                        } else {
                            // Drops the marker so the pending id ends the walk: [a, b, M] becomes
                            // [a, b].
                            _col.remove(_counter + 1);
                            return true;
                        }
                    } catch (Exception e) {
                        // A failure while fetching a page ends the iteration instead of
                        // propagating the exception.
                        myLoc.traceThrowableT(500, "Can not get next page of ldap search", e);
                        return false;
                    }
                } else {
                    // Any other element type does not fit the id-plus-marker layout this method
                    // reads.
                    throw new NoSuchElementException("Illegal element entry found");
                }
            } else {
                return false;
            }
        }
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next() {
        synchronized (_col) {
            if (_counter < _col.size()) {
                Object o = _col.elementAt(_counter);
                if (o instanceof PagedResultsControl) {
                    throw new NoSuchElementException("Illegal Paged Results Control object found in iterator");
                }
                _counter++;
                return o;
            } else {
                throw new NoSuchElementException(_counter + ">=" + _col.size());
            }
        }
    }

    /**
     * @see java.util.Iterator#remove()
     */
    public void remove() {
        synchronized (_col) {
            if (_counter < _col.size()) {
                // Removes the element at the cursor, which is the one next would return, and
                // leaves the cursor unchanged.
                _col.remove(_counter);
            } else {
                throw new NoSuchElementException(_counter + " >=" + _col.size());
            }
        }
    }

    /**
     * @see com.sap.security.core.persistence.IPersistenceIterator#nextElement()
     */
    public Object nextElement() {
        return next();
    }

    /**
     * @see com.sap.security.core.persistence.IPersistenceIterator#hasMoreElements()
     */
    public boolean hasMoreElements() {
        return hasNext();
    }

}
