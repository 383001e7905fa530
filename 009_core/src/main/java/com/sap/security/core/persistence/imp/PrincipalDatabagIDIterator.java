package com.sap.security.core.persistence.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceIterator;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.util.IUMTrace;

import java.util.NoSuchElementException;

/**
 * This is an iterator which iterates over all existing
 *             principal databag IDs of all given data sources.<br>
 */
public class PrincipalDatabagIDIterator implements IPersistenceIterator {

	public static final String VERSIONSTRING =
			"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/PrincipalDatabagIDIterator.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	/**
	 *  Tracer for this class.
	 *  @see com.sap.security.core.util.IUMTrace
	 */
	private static IUMTrace mTrace =
			InternalUMFactory.getTrace(
					"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/PrincipalDatabagIDIterator.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)");

	/**
	 * A collection of data sources to iterate over.
	 */
	private IDataSource[] mDataSources;

	/**
	 * Position of the next data source to ask; advanced even when that source throws, so a failing
	 * source is skipped rather than retried.
	 */
	private int mDataSourceIndex;

	/**
	 * Iterator of the data source being drained; null before the first call and whenever a source
	 * has been exhausted.
	 */
	private IPersistenceIterator mCurrentIterator;

	private String mPrincipalType;

	/**
	 * A null array makes the iterator empty instead of failing; the array is held as given.
	 */
	public PrincipalDatabagIDIterator(
			String principalType,
			IDataSource[] dataSources) {
		mPrincipalType = principalType;
		mDataSources = dataSources;
		mDataSourceIndex = 0;
		mCurrentIterator = null;
	}

	/**
	 *  Check for next element.
	 *  @return boolean
	 */
	public boolean hasNext() {
		// if any data sources exist
		if (mDataSources != null) {
			// check if current iterator has next element
			boolean result = false;
			if (mCurrentIterator != null) {
				result = mCurrentIterator.hasNext();
			}
			// get elements from next data source
			if (!result) {
				// Dropped so the loop below moves on to the next source.
				mCurrentIterator = null;


					// Stops at the first source that returns an iterator; sources that throw or
					// return null are passed over, and the finally block keeps the index moving in
					// both cases.
					while (mCurrentIterator == null
						&& (mDataSourceIndex < mDataSources.length)) {
					try {
						mCurrentIterator =
							mDataSources[mDataSourceIndex].getAllPrincipalDatabagIDs(mPrincipalType);
					} catch (Exception e) {
						// in case of error trace it and continue with the next data source
						if (mTrace.beInfo()) {
							mTrace.infoT("hasNext", e);
						}

					} finally {
						// whatever the situation - increase data source index 
						mDataSourceIndex++;
					}
				}
				// Recursion re-checks the fresh iterator; if it is empty, the same path moves on
				// to the following source, so empty sources in a row are skipped one stack frame
				// each.
				result = (mCurrentIterator != null ? hasNext() : false);
			}
			return result;
		}
		return false;
	}

	/**
	 *  Get next object.
	 *  @return object
	 */
	public Object next() {
		// hasNext() must run first, because it is what swaps in the next source's iterator once
		// the current one is drained.
		if (mDataSources != null && hasNext() && mCurrentIterator != null) {
			return mCurrentIterator.next();
		}
		throw new NoSuchElementException();
	}

	/**
	 *  Remove object. Not supported
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 *  Check if there is an element
	 *  @return boolean
	 */
	public boolean hasMoreElements() {
		// Enumeration view of the same position; mixing both APIs advances a single cursor.
		return hasNext();
	}

	/**
	 *  Get next element.
	 *  @return object
	 */
	public Object nextElement() {
		return next();
	}

}
