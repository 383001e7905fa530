/*
 * Walks a collection of principal databag IDs once, as strings, without allowing removal. The
 * constructor takes one iterator over the collection for next() and nextPrincipalDatabagID(),
 * while toString() lists the whole collection separately.
 */
package com.sap.security.core.persistence.imp;

import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabagIterator;

import java.util.Iterator;

/**
 * This is an iterator implementation for persistence iterators.<br>
 */
public class PrincipalDatabagIterator implements IPrincipalDatabagIterator {

	public static final String VERSIONSTRING =
			"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/PrincipalDatabagIterator.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	/**
	 * An Iterator over the principal-databag-ID Vector.
	 */
	private Iterator mIterator;

	/**
	 *  The vector with the results.
	 */
	private IPersistenceCollection mVector;

	public PrincipalDatabagIterator(IPersistenceCollection v) {
		// A null argument becomes an empty collection, so the iterator is never null after
		// construction and hasNext() simply returns false.
		if (v == null) v = new PersistenceCollection();
		mVector = v;
		mIterator = v.iterator();
	}

	/**
	 *  Return "true" if there is more data in the iterator. 
	 */
	public boolean hasNext() {
		if (mIterator != null) {
			return mIterator.hasNext();
		} else {
			return false;
		}
	}

	/**
	 *  Return the next principal databag ID.
	 */
	public String nextPrincipalDatabagID() {
		// Past the end, the underlying Iterator's next() is called anyway, so exhaustion surfaces
		// as whatever that iterator throws rather than as null.
		if (mIterator != null)
			return (String) mIterator.next();
		else
			return null;
	}

	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append(
			"***************************************************************************\n");
		res.append("* ");
		res.append(getClass().getName());
		res.append("\n");
		res.append("* Contains results:\n");
			// A fresh iterator is used so that printing does not move the caller's position in
			// mIterator.
			Iterator iter = mVector.iterator();
		while (iter.hasNext()) {
			res.append("* ");
			res.append((String) iter.next());
			res.append("\n");
		}
		res.append(
			"***************************************************************************\n");
		return res.toString();
	}

	public Object next() {
		return nextPrincipalDatabagID();
	}

	public void remove()  {
		throw new UnsupportedOperationException("Remove is not supported!");
	}

}
