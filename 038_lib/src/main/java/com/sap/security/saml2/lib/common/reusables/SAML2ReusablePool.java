package com.sap.security.saml2.lib.common.reusables;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Bounded pool of reusable objects (document builders, transformers) which are expensive to
 * create and not thread safe. An object is used by one thread between acquire and release.
 * 
 * @param <T>
 *            the type of the pooled objects.
 */
public abstract class SAML2ReusablePool<T>
{
	/**
	 * ArrayDeque is not thread safe and rejects null, so every access locks it and release filters
	 * null.
	 */
	private final Deque<T> pool = new ArrayDeque<T>();
	private final int maxSize;
	
	/**
	 * @param maxSize
	 *            the maximum count of objects kept in the pool; 0 or less keeps none.
	 */
	protected SAML2ReusablePool(int maxSize)
	{
		this.maxSize = maxSize;
	}
	
	/**
	 * @return a pooled object, or null if the pool is empty.
	 */
	protected T acquireReusable()
	{
		synchronized (pool)
		{
			return pool.pollFirst();
		}
	}
	
	/**
	 * Puts the given object back to the pool, unless the pool is full.
	 * 
	 * @return true if the object was added to the pool.
	 */
	protected boolean releaseReusable(T reusable)
	{
		if (reusable == null)
		{
			return false;
		}
		synchronized (pool)
		{
			// A maxSize of 0 or less keeps nothing. Objects beyond the limit are simply dropped.
			if (pool.size() >= maxSize)
			{
				return false;
			}
			// Added at the head and polled from the head, so the most recently released object is
			// reused first.
			pool.addFirst(reusable);
			return true;
		}
	}
}
