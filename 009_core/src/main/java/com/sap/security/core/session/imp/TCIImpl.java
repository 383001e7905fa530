package com.sap.security.core.session.imp;

import com.sap.ip.basecomps.cache.CacheException;
import com.sap.security.api.session.ITicketCacheInfo;
import com.sap.tc.logging.Severity;

/**
 * Exposes the statistics of the ticket cache region and a way to clear it.
 */
class TCIImpl implements ITicketCacheInfo
{

  /**
   * Reads _cache on every call, so a cache that failed to initialise leads to
   * NullPointerException.
   */
  TicketCache _parent;

  TCIImpl(TicketCache parent)
  {
    this._parent = parent;
  }

  /**
   * Returns the miss count on the cache.
   */
  public long getMissCount()
  {
    return _parent._cache.getRegionStatistics().getMissCount();
  }

  /**
   * Returns the hit count on the cache.
   */
  public long getHitCount()
  {
    return _parent._cache.getRegionStatistics().getHitCount();
  }

  /**
   * Returns the current weight of the cache, or -1 on error.
   */
  public long getWeight()
  {
    try
    {
      return _parent._cache.getAttributes().getWeight();
    }
    catch (CacheException e)
    {
      // -1 marks an unreadable weight; real weights are never negative.
      return -1;
    }
  }

  /**
   * Resets the cache statistics.
   */
  public void reset()
  {
    _parent._cache.getRegionStatistics().reset();
  }

  /**
   * Returns the read count on the cache.
   */
  public long getReadCount()
  {
    return _parent._cache.getRegionStatistics().getReadCount();
  }

  /**
   * Invalidates the ticket cache.
   */
  public void clear()
  {
    try
    {
      _parent._cache.invalidate();
    }
    catch (CacheException e)
    {
      TicketCache._trace.traceThrowableT(Severity.ERROR, "TCIImpl.clear", "Ticket cache invalidation failed.", e);
    }
  }

}
